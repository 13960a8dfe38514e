/*
 * Drives the whole game as a canvas that a background thread keeps stepping and repainting. The
 * constructor unpacks the sine and arctangent lookup tables from resources into MathUtil,
 * initialises the other modules, then sets mode 0 and state 1. Each pass of run() refreshes input
 * flags, advances the current mode while state is 2, repaints synchronously and sleeps. paint()
 * draws from the same static state, mode and frame fields, so key callbacks, the loop thread and
 * painting all share them. setMode() configures the staged frame counter and the mode that
 * follows, and pausing moves state to 3 until a resume restores 2.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends BaseCanvas implements Runnable
{
	public static ProjectMain midlet;

	private static Thread gameThread;
	private static boolean started;

	/**
	 * Values used here: 1 sets started and makes the loop load sounds, 2 runs the mode logic, 3 is
	 * entered on pause, 4 makes the loop exit the midlet.
	 */
	private static int state;

	public static int mode;
	private static Image logoImage;
	/**
	 * Index of the logo being shown; -1 before the first, and reaching 3 ends the logo sequence.
	 */
	private static int logoStage;
	private static int logoTime;
	/**
	 * Step counter for modes 0, 3 and 5; setMode starts it at -2 and the loop adds one per pass.
	 */
	public static int frame;
	/**
	 * Step count and follow-up mode for the staged modes, both set by setMode; subMode is passed
	 * through to CarTable.update.
	 */
	private static int frameLimit;
	private static int nextMode;
	private static int subMode;

	/**
	 * Reset to -1 whenever a staged mode finishes and passed to each CarTable.update step.
	 */
	public static int selected = -1;
	/**
	 * Cleared before each staged step; a nonzero value afterwards makes the loop repeat that step.
	 */
	public static int changed;
	private static long lastFpsTime;
	private static int frameCount;
	private static int fps;
	public static boolean showFps;
	private static long lastFrameTime;
	/**
	 * Stops paint from starting a new frame while one is still being drawn.
	 */
	private static volatile boolean painting;

	private static final int timeoutMillis = 3000;
	private long lastPaintTime = System.currentTimeMillis();

	public static boolean tutorialShown = false;
	public static boolean flagSet;
	/**
	 * Counts down once per running pass after a resume; sound work happens when it hits 0, and
	 * from its start value of -1 it only falls further.
	 */
	private static int countdown = -1;
	/**
	 * Once non-null, the loop opens it through the midlet and then ends the game.
	 */
	static String platformUrl = null;

	/**
	 * Builds the lookup tables before any module that may read MathUtil is initialised, then
	 * enters mode 0 and state 1 so the loop loads sounds on its first pass.
	 */
	public GameScreen( ProjectMain _midlet )
	{
		int i, step, idx;

		// 멤버 초기화
		midlet = _midlet;
		SoundManager.init( midlet );
		ResourceLoader.init( midlet );

		// 리소스 로드
		byte tempSintab[] = ResourceLoader.loadBytes( "/sintab.bin" );
		// If sintab.bin cannot be loaded the table stays all zeros.
		int[] sintab = new int[256];

		if ( tempSintab != null )
		{ // 반으로 압축된 사인테이블의 압축해제 루틴.
			int segment, nextStep;
			idx = 0;
			for ( segment = 0; segment < 2; segment++ )
			{
				step = 2;
				nextStep = 0;
				// Each half reads 64 little-endian 16-bit values, from bytes 0 to 127, and mirrors
				// them. For i up to 63, nextStep runs 0..126. At i 64 the peak is stored and
				// nextStep goes 128 to 126, so i 65 repeats the value of i 63 and i 127 reuses
				// bytes 2 and 3. The second half is the same sequence negated, giving 256 entries.
				for ( i = 0; i < 128; i++, nextStep += step )
				{
					int val;

					if ( i == 64 )
					{
						val = 0x10000;
						step = -step;
					} // 테이블 중간에서 최대값을 넣고 읽는 방향을 뒤집는다.
					else
						val = tempSintab[nextStep] & 0xff | ( ( tempSintab[nextStep + 1] & 0xff ) << 8 ); // Little Endian

					if ( segment == 1 )
						val = -val;

					sintab[idx++] = val;
				}
			}
			tempSintab = null; // 더 이상 쓰지 않으므로 폐기처리
			System.gc();
		}
		MathUtil.sinTable = sintab;

		byte tempAtan[] = ResourceLoader.loadBytes( "/atan.bin" );
		// 8 runs of 64 entries fill indexes 0 to 511, and bytes 24 to 31 of the file fill 512 to
		// 519.
		byte[] atantab = new byte[520];
		System.arraycopy( tempAtan, 24, atantab, 512, 8 ); // 마지막 8바이트는 그대로 복사
		byte next0, step1, level, bitpos, bitval;
		byte end;
		i = 0;
		// Bytes 0 to 15 hold one start value and one increment per run.
		for ( level = 0; level < 16; level += 2 )
		{
			next0 = tempAtan[level];
			step1 = tempAtan[level + 1];
			// 구간마다 같은 비트열에서 증가 여부를 읽는다.
			bitpos = 16;
			bitval = 7;
			// Bit 7 of byte 16 is read first. For example, if byte 16 is 0x80 and the increment is
			// 2, entry 0 and entry 1 of a run differ by 2, while entries 1 and 2 stay equal.
			for ( idx = 0, end = 64; idx < end; i++, idx++ )
			{
				atantab[i] = next0;
				if ( ( tempAtan[bitpos] & ( 1 << bitval ) ) != 0 )
				{
					// Byte arithmetic, so a sum past 127 wraps.
					next0 += step1;
				}
				bitval--;
				if ( bitval < 0 )
				{
					bitval = 7;
					bitpos++;
				}
			}
		}
		tempAtan = null;
		System.gc();
		MathUtil.atanTable = atantab;

		MathUtil.points = new int[4][2];
		MathUtil.result = new int[2];

		RaceController.reset();

		// 다른 어댑터 초기화
		ScriptRunner.init();
		ActorScript.initTables();
		ByteStream.setMidlet( _midlet );
		CarTable.init( this );
		ActionTable.bindTables();

		// 상태 초기화
		setMode( 0 );
		setState( 1 );
	}

	/**
	 * Creates a thread only when none is recorded, so repeated calls do not start a second loop.
	 */
	public final synchronized void startLoop()
	{
		if ( GameScreen.gameThread == null )
		{
			GameScreen.gameThread = new Thread( this );
			GameScreen.gameThread.start();
		}
	}

	/**
	 * Clearing the reference makes run() leave its loop at the next check of gameThread.
	 */
	public final synchronized void stopLoop()
	{
		GameScreen.gameThread = null;
	}

	public final void keyRepeated( int key )
	{
	}

	/**
	 * Releasing a key clears its flag in SoundManager.
	 */
	public final void keyReleased( int key )
	{
		SoundManager.setFlag( key, false );
	}

	public final void keyPressed( int key )
	{
		// Any key press, including the first, marks CarTable input as ready.
		if ( !CarTable.inputReady )
			CarTable.inputReady = true;

		// While the mode 8 menu is active, keys become bits in menu.keyState instead of key
		// flags: soft keys -6/-7 give 1/2, fire -5 gives 4, and the arrows -1..-4 give 8/16/32/64.
		if ( mode == 8 && CarTable.menu.active )
		{ // 메뉴 화면에서는 키를 메뉴 입력 비트로 변환한다.
			Menu menu = CarTable.menu;
			if ( menu.active )
			{
				int bit;
				if ( key == -1 )
					bit = 8;
				else if ( key == -2 )
					bit = 16;
				else if ( key == -3 )
					bit = 32;
				else if ( key == -4 )
					bit = 64;
				else if ( key == -5 )
					bit = 4;
				else if ( key == -6 )
					bit = 1;
				else if ( key == -7 )
					bit = 2;
				else
				{
					// Digit keys map to the same bits as the arrows and fire: '5' gives 4, '2' 8,
					// '8' 16, '4' 32, '6' 64. For example, key 50 is digit 2 and sets bit 8, as
					// key -1 does. Other digits give 0.
					int digit = ( key >= 48 && key <= 57 ) ? key - 48 : -1;
					if ( digit != -1 )
					{
						if ( digit == 5 )
							bit = 4;
						else if ( digit == 2 )
							bit = 8;
						else if ( digit == 8 )
							bit = 16;
						else if ( digit == 4 )
							bit = 32;
						else if ( digit == 6 )
							bit = 64;
						else
							bit = 0;
					}
					else
						bit = 0;
				}
				// ORed in, so presses pile up until menu.processKeys consumes them.
				menu.keyState = (byte)( menu.keyState | bit );
			}
		}
		else
			SoundManager.setFlag( key, true );

		// Every key press also goes to cheat handling, whether or not the menu took it.
		RaceController.processCheatKey( key );
	}

	/**
	 * Losing visibility pauses and regaining it resumes, both with key 0.
	 */
	public final void hideNotify()
	{
		handleKeyPause( 0 );
	}

	public final void showNotify()
	{
		handleKeyResume( 0 );
	}

	/**
	 * Only a running game (state 2) can pause, and only if SoundManager.reset accepts the key.
	 */
	public static void handleKeyPause( int key )
	{ // *** CALLBACK ***, 캔버스에서 호출된다.
		if ( state == 2 )
		{
			if ( SoundManager.reset( key ) )
			{
				setState( 3 );
			}
		}
	}

	/**
	 * Only a paused game resumes, and only if SoundManager.restart accepts the key. Keys held
	 * during the pause are discarded first.
	 */
	public static void handleKeyResume( int key )
	{ // *** CALLBACK ***, 캔버스에서 호출된다.
		if ( state == 3 )
			if ( SoundManager.restart( key ) )
			{
				SoundManager.keyFlags = 0;
				SoundManager.pendingFlags = 0;
				setState( 2 );
				// After 12 running passes, sounds reload, and modes 4 and 8 replay sound 0.
				countdown = 12;
			}
	}

	public final void run()
	{
		// Any exception escaping the loop ends the thread silently.
		try
		{
			while ( gameThread != null )
			{
				long time, msPerFrame;
				SoundManager.updateFlags();
				// Sounds load here, on the loop thread, before the first running pass.
				if ( state == 1 )
				{ // 사운드를 나중에 로드한다.
					loadSounds();
					setState( 2 );
					lastFrameTime = System.currentTimeMillis(); // the first frame's gap starts here
				}

				if ( state == 2 )
				{
					// Read once per pass and passed to updateState in modes 1, 4, 6 and 7.
					boolean ready = SoundManager.takeChanged();
					SoundManager.updateFlags();
					if ( --countdown == 0 )
						loadSounds();

					switch ( mode )
					{
					// Staged modes perform one numbered step per pass so loading is spread over
					// frames.
					case 0:
					case 3:
					case 5:
						frame += 1;
						changed = 0;
						// Step 0 advances CarTable. If it reports a change or throws, frame
						// returns to -1 so the next pass retries step 0.
						if ( frame == 0 )
						{
							try
							{
								switch ( mode )
								{
								case 0:
								case 3:
								case 5:
									CarTable.advance();
									ActionTable.releaseResources();
									break;
								}
								if ( changed != 0 )
									frame = -1; // 화면이 변화됐으므로 첫 구간을 다시 진행
							}
							catch ( Exception e )
							{
								frame = -1;
							}
						}
						// With frameLimit 16 the mode ends once frame reaches 18, leaving passes
						// 16 and 17 idle before nextMode starts.
						if ( isFrameDone() )
						{
							selected = -1;
							setMode( nextMode );
						}
						else if ( frame >= 0 && frame < frameLimit )
						{
							switch ( mode )
							{
							case 0:
							case 3:
								CarTable.update( subMode, frame, selected, 0 );
								break;

							// Mode 5 schedule: steps 0 to 5 update CarTable, 6 to 12 load stages 0
							// to 6, and 13 to 15 send game states 0 to 2. Step 5 also switches to
							// screen 4 and lets paint overlay the tutorial.
							case 5:
								if ( frame < 6 )
								{
									CarTable.update( subMode, frame, selected, 0 );
									if ( frame == 5 )
									{
										CarTable.setScreen( 4 );
										tutorialShown = true;
									}
								}
								else if ( frame < 13 )
								{
									ActionTable.loadStage( frame - 6 );
								}
								else if ( frame < 16 )
								{
									RaceController.onGameState( frame - 13 );
								}
								Thread.yield();
								break;
							}
						}
						// Stepping back one here, plus the increment on the next pass, runs the
						// same step again.
						if ( changed != 0 && frame > 0 )
							frame -= 1; // 변경이 있었으면 이번 단계를 다시 수행
						break;

					// Mode 7 marks drawState and then shares the input handling of modes 1 and 4.
					case 7:
						CarTable.drawState = 1;
					case 1:
					case 4:
						if ( mode == 4 && countdown == 0 )
						{
							RaceController.playSound( 0 );
						}
						CarTable.updateState( SoundManager.keyFlags, ready );
						SoundManager.keyFlags = 0;
						break;

					case 2:
						// Logo sequence: the first pass moves from -1 to logo0. Each later logo
						// appears after more than 3000 ms, and the timeout after logo2 enters mode
						// 3.
						int nextStage = -1, splashTime = (int)System.currentTimeMillis() - logoTime;
						// Only the pass that starts the sequence advances CarTable.
						if ( logoStage < 0 )
							CarTable.advance();
						if ( splashTime > timeoutMillis || logoStage < 0 )
						{ // 다음 로고 이미지로 넘어간다.
							logoStage += 1;
							logoImage = null;
							System.gc();
							if ( logoStage >= 3 )
							{
								nextStage = 3;
							}
							else
							{
								logoImage = ResourceLoader.loadImage( "/logo" + logoStage + ".png" );
							}
							logoTime = (int)System.currentTimeMillis();
						}
						if ( nextStage >= 0 )
						{
							setMode( nextStage );
						}
						break;

					// A pending skip from a pause goes to mode 7. Otherwise input is forwarded
					// only while the script is in the listed states, and the race is updated.
					case 6:
						if ( RaceController.skipPending )
						{
							RaceController.skipPending = false;
							setMode( 7 );
						}
						else
						{
							if ( ( RaceController.gameMode == 5 && ( ScriptRunner.state == 2 || ScriptRunner.state == 4 ) ) || ( ScriptRunner.state == 3 && ScriptRunner.opcode == 7 ) )
								CarTable.updateState( SoundManager.keyFlags, ready );

							RaceController.updateFrame( ready );
						}
						ActionTable.updateFrame();
						break;

					// Sleeps 100 ms per pass while the menu is open. When the menu closes, the
					// alignment is set and the game returns to mode 4.
					case 8:
						if ( countdown == 0 )
							RaceController.playSound( 0 );
						if ( CarTable.menu.active )
						{
							try
							{
								Thread.sleep( 100 );
							}
							catch ( Exception e )
							{
							}
							CarTable.menu.processKeys();
						}
						else
						{
							ByteStream.mirrorAlignment( 3 );
							setMode( 4 );
						}
						break;

					} // switch( mode )
					SoundManager.publishFlags();
				}

				// Exiting also clears the thread reference, so this is the last full pass.
				if ( state == 4 )
				{
					midlet.exit();
					stopLoop();
				}

				SoundManager.publishFlags();
				repaint();
				serviceRepaints();

				// Covers the update and paint of this pass, because lastFrameTime is taken again
				// just after the sleep.
				time = System.currentTimeMillis() - lastFrameTime;
				// A pass longer than 2500 ms is treated as an interruption and pauses with key 2.
				if ( time > 2500 )
				{ // 오래 멈췄다가 돌아온 경우 일시정지 처리
					handleKeyPause( 2 );
				}

				// Publishes the number of passes counted in the last second or more.
				if ( System.currentTimeMillis() - lastFpsTime >= 1000 )
				{
					fps = frameCount;
					frameCount = 0;
					lastFpsTime = System.currentTimeMillis();
				}
				frameCount += 1;

				if ( mode == 6 )
				{
					// Only the match mode (6) aims for about 84 ms per frame; every mode sleeps at
					// least 20 ms so other threads can run.
					msPerFrame = 84 - time;
					if ( msPerFrame < 20 )
					{
						msPerFrame = 20;
					}

				}
				else
					msPerFrame = 1;

				if ( msPerFrame < 20 )
					msPerFrame = 20;
				try
				{
					if ( msPerFrame > 0 )
					{
						Thread.sleep( msPerFrame );
					}
				}
				catch ( Exception e )
				{
				}
				lastFrameTime = System.currentTimeMillis();
				// Opens the stored request, waits 500 ms, then ends the loop and exits even if the
				// request failed.
				if ( platformUrl != null )
				{
					try
					{
						midlet.platformRequest( platformUrl );
						Thread.sleep( 500 );
						Thread.yield();
					}
					catch ( Exception e )
					{
						System.out.println( e );
					}

					gameThread = null;
					midlet.exit();
				}
			} // while ( gameThread != null )
		}
		catch ( Exception e )
		{
		}
	}// run() end

	/**
	 * Draws only after setState(1) has set started. On each call it also pauses or resumes
	 * according to visibility, then draws by state and mode.
	 */
	public final void paint( Graphics gScreen )
	{
		try
		{
			// A gap of 2000 ms or more between paints runs a pause then resume pair with key 0;
			// each half acts only in the state it accepts.
			if ( System.currentTimeMillis() - lastPaintTime >= 2000 )
			{
				handleKeyPause( 0 );
				handleKeyResume( 0 );
			}
			lastPaintTime = System.currentTimeMillis();

			if ( started )
			{

				if ( !isShown() )
				{ // if it's background, pause game playing
					handleKeyPause( 3 );
				}
				else
				{ // Resuming
					if ( state == 3 )
						handleKeyResume( 3 );

				}
				// A frame that is still being drawn makes this call skip drawing entirely.
				if ( !painting )
				{
					painting = true;

					Graphics g = gScreen;

					switch ( state )
					{
					case 2:
					{
						switch ( mode )
						{
						case 0:
						case 3:
							CarTable.draw( g, frame, frameLimit );
							break;
						case 1:
						case 4:
							CarTable.draw( g );
							break;
						case 2:
						{
							g.setGrayScale( 0xff );
							// White background for the logo screens.
							g.fillRect( 0, 0, 240, 380 );
							int logoh;
							if ( logoImage != null )
							{
								g.setClip( 0, 0, 240, 320 );
								int y = 160;
								if ( logoStage == 1 && CarTable.layoutMode != 1 )
								{ // 두 번째 로고는 위아래 일부를 잘라서 그린다.
									// The second logo, when layoutMode is not 1, loses its bottom
									// 20.5 percent and moves down by half that. With a 1000 px
									// image: ty 205, y 262, and the clip spans from -238 for 795
									// px, so the visible part is centred near 160.
									int ty = 205 * logoImage.getHeight() / 1000;
									y += ty / 2;
									logoh = 795 * logoImage.getHeight() / 1000;
									g.setClip( 0, y - logoImage.getHeight() / 2, 240, logoh );
								}
								g.drawImage( logoImage, 120, y, Graphics.HCENTER | Graphics.VCENTER );
							}
						}
							break;
						case 5:
							CarTable.draw( g, frame, frameLimit );
							if ( tutorialShown )
							{
								CarTable.drawState = 1;
								CarTable.draw( g );
							}
							break;
						case 6:
						{
							try
							{
								ActionTable.render( g );
							}
							catch ( Exception e )
							{
							}
							break;
						}
						case 7:
							if ( CarTable.drawState > 0 )
							{
								try
								{
									ActionTable.render( g );
								}
								catch ( Exception e )
								{ // 그림 표시 에러가 나는 경우에는 그냥 넘어간다.
								}
							}
							CarTable.draw( g );
							break;
						case 8:
							if ( CarTable.menu.active )
							{
								Menu menu = CarTable.menu;
								g.setClip( 0, 0, menu.screenWidth, menu.screenHeight );
								g.setColor( 0xffffff );
								g.fillRect( 0, 0, menu.screenWidth, menu.screenHeight );
								ByteStream.setGraphics( g );
								switch ( menu.state )
								{
								case 0:
									// Cycles 6 down to 0 once per paint and animates the arrows.
									menu.arrowPhase--;
									if ( menu.arrowPhase < 0 )
										menu.arrowPhase = 6;
									if ( menu.hasMore )
									{
										g.setColor( 0x4d8f );
										ByteStream.restoreState( menu.fonts[4] );
										g.fillRect( 0, 0, menu.screenWidth, menu.headerHeight );
										ByteStream.drawText( menu.icons[9], menu.screenWidth >> 1, 1, Graphics.TOP | Graphics.HCENTER );
									}
									ByteStream.restoreState( menu.fonts[0] );
									ByteStream.drawText( menu.titleText, menu.screenWidth >> 1, menu.rowY, Graphics.TOP | Graphics.HCENTER );
									ByteStream.drawLines( menu.textItem, menu.textLines, 1, menu.textLines[0], menu.screenWidth >> 1, menu.textY, Graphics.TOP | Graphics.HCENTER );
									if ( menu.productSlots.length > 1 )
									{ // 좌우 화살표
										int arrowY = menu.centerY;
										// Arrows sit 0 to 3 px in from the edges, following
										// arrowPhase.
										int arrowX = 1 + ( menu.arrowPhase >> 1 );
										g.setColor( 0x4d8f );
										// Nine vertical lines growing by 2 px each form a filled
										// triangle pointing left with its tip at arrowX. The lines
										// below outline it.
										for ( int i = 0; i <= 8; i++ )
										{
											g.drawLine( arrowX + i, arrowY - i, arrowX + i, arrowY + i );
										}
										g.setColor( 0x6f9dc7 );
										g.drawLine( arrowX, arrowY, arrowX + 8, arrowY - 8 );
										g.drawLine( arrowX, arrowY, arrowX + 8, arrowY + 8 );
										g.drawLine( arrowX + 8, arrowY - 8, arrowX + 8, arrowY + 8 );

										arrowY = menu.centerY;
										// Mirror image of the left arrow against the right edge.
										arrowX = menu.screenWidth - 1 - ( menu.arrowPhase >> 1 );
										g.setColor( 0x4d8f );
										for ( int i = 0; i <= 8; i++ )
										{
											g.drawLine( arrowX - i, arrowY - i, arrowX - i, arrowY + i );
										}
										g.setColor( 0x6f9dc7 );
										g.drawLine( arrowX, arrowY, arrowX - 8, arrowY - 8 );
										g.drawLine( arrowX, arrowY, arrowX - 8, arrowY + 8 );
										g.drawLine( arrowX - 8, arrowY - 8, arrowX - 8, arrowY + 8 );
									}
									if ( menu.showLeftButton )
									{
										// The button matching menu.mode, 0 or 1, is drawn
										// highlighted.
										menu.drawButton( g, menu.leftButtonY, menu.maxWidth, menu.icons[10], menu.mode == 0 );
									}
									if ( menu.showRightButton )
									{
										menu.drawButton( g, menu.rightButtonY, menu.maxWidth, menu.rightButtonLabel, menu.mode == 1 );
									}
									break;
								case 1:
									ByteStream.restoreState( menu.fonts[0] );
									// Text states use the line widths computed when mode 8 was
									// entered, centred in the area above the header height.
									ByteStream.drawLines( menu.icons[4], menu.rightWidths, 1, menu.rightWidths[0], menu.screenWidth >> 1, ( menu.screenHeight - menu.headerHeight ) >> 1, Graphics.HCENTER | Graphics.VCENTER );
									break;
								case 2:
									ByteStream.restoreState( menu.fonts[0] );
									ByteStream.drawLines( menu.icons[0], menu.leftWidths, 1, menu.leftWidths[0], menu.screenWidth >> 1, ( menu.screenHeight - menu.headerHeight ) >> 1, Graphics.HCENTER | Graphics.VCENTER );
									break;
								}
								if ( menu.hasHeader )
								{
									ByteStream.restoreState( menu.fonts[3] );
									if ( menu.leftCommand != null )
									{
										// Soft-key labels sit in the bottom row that selectItem
										// keeps free, 2 px above menu.screenHeight.
										ByteStream.drawText( menu.leftCommand, 2, menu.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT );
									}
									if ( menu.rightCommand != null )
									{
										ByteStream.drawText( menu.rightCommand, menu.screenWidth - 2, menu.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT );
									}
								}
							}
							break;
						}

						if ( showFps )
						{
							// Black 48 x 16 box with the count in white at the top left.
							g.setClip( 0, 0, 240, 320 );
							g.setColor( 0, 0, 0 );
							g.fillRect( 0, 0, 240 / 5, 16 );
							g.setColor( 0xff, 0xff, 0xff );
							g.drawString( "" + fps + " fps", 0, 0, Graphics.TOP | Graphics.LEFT );
						}
					}
						break; // case state 2
					default:
						g.setColor( 0 );
						break;
					} // switch( state )
					painting = false;
				} // if( !painting )
			} // if( started )
		} // try end
		catch ( Exception e )
		{
			painting = false; // a frame that failed is over, so the next paint draws
		}
	} // end of paint()

	/**
	 * Pending key flags are cleared before every change. Entering 1 enables painting, 2 sets
	 * drawState to 5, and 3 forces a redraw.
	 */
	public static void setState( int id )
	{
		// Every state change drops pending key flags so a key held across the change is not
		// acted on.
		SoundManager.keyFlags = 0;
		state = id;
		switch ( id )
		{
		case 1:
			started = true;
			break;

		case 2:
			CarTable.drawState = 5;
			break;

		case 3:
			ActionTable.forceRedraw = true;
			if ( mode == 6 )
			{
				// Pausing during a match sets a skip instead of sending the pause event, unless the
				// event mask is 128; the run loop then moves to mode 7.
				if ( RaceController.eventMask != 128 )
				{
					CarTable.counters[1] = 0;
					RaceController.skipPending = true;
					return;
				}
				// With mask 128, the pause event is not sent on screens 10, 2 and 9.
				if ( CarTable.screenId != 10 && CarTable.screenId != 2 && CarTable.screenId != 9 )
				{
					RaceController.dispatchEvent( 128, -1, -1, -1 );
				}
			}
			break;
		}
	}

	/**
	 * Clears both key flag sets and then applies the setup for the new mode; modes 0, 3 and 5 load
	 * the staged counters.
	 */
	public static void setMode( int id )
	{
		SoundManager.keyFlags = 0;
		SoundManager.pendingFlags = 0;
		mode = id;
		switch ( id )
		{
		case 0:
			// Starting at -2 gives one idle pass at -1 before step 0 runs.
			frame = -2;
			subMode = 2;
			frameLimit = 16;
			nextMode = 1;
			break;

		case 2:
			// -1 makes the next mode 2 pass advance CarTable and load logo0 at once.
			logoStage = -1;
			logoImage = null;
			break;

		case 3:
			CarTable.reset();
			frame = -2;
			subMode = 1;
			frameLimit = 16;
			nextMode = 4;
			SoundManager.stopSound();
			break;

		case 4: // 선택이 안된 상태
			// Nothing is selected; sound 0 starts only if nothing is playing.
			CarTable.selection = -1;
			if ( !SoundManager.isPlaying() )
			{
				RaceController.playSound( 0 );
			}
			CarTable.refresh();
			break;
		case 5:
			CarTable.reset();
			frame = -2;
			subMode = 3;
			changed = 0;
			frameLimit = 16;
			nextMode = 6;
			tutorialShown = false;
			flagSet = false;
			SoundManager.stopSound();
			SoundManager.clearPending();
			break;
		case 6:
			if ( CarTable.resetPending )
			{
				CarTable.clearState();
			}
			// When the script condition holds, the timer counters are set and screen 5 is shown.
			if ( ( RaceController.gameMode == 5 && ScriptRunner.state == 2 ) || ( ScriptRunner.state == 3 && ScriptRunner.opcode == 7 ) )
			{
				CarTable.counters[2] = 375;
				CarTable.counters[3] = ScriptRunner.level;
				CarTable.setScreen( 5 );
				return;
			}
			break;
		case 7:
			// Screen choice: 0 unless gameMode is 2, 3 or 5 or screenId is 11. In those cases it
			// is 11 when ScriptRunner.state is 6 or 7, and 3 otherwise.
			if ( RaceController.gameMode != 3 && RaceController.gameMode != 2 && RaceController.gameMode != 5 && CarTable.screenId != 11 )
			{
				if ( RaceController.gameMode == 3 )
				{
					CarTable.setScreen( 3 );
					return;
				}
				CarTable.setScreen( 0 );
				return;
			}
			if ( ScriptRunner.state != 6 && ScriptRunner.state != 7 )
			{
				CarTable.setScreen( 3 );
				return;
			}
			CarTable.setScreen( 11 );
			return;

		case 8:
		{
			ByteStream.mirrorAlignment( 1 );
			Menu menu = CarTable.menu;
			// Products are set up only on first entry, but texts are fetched again each time and
			// the menu restarts at item 0.
			if ( menu.productSlots == null )
				menu.initProducts();
			for ( int i = 0; i < menu.icons.length; i++ )
			{
				menu.icons[i] = ByteStream.getText( menu.textIds[i], null );
			}
			menu.selectedIndex = 0;
			menu.active = true;
			menu.state = 0;
			menu.selectItem( 0 );
			ByteStream.restoreState( menu.fonts[0] );
			// Wraps the two texts to 10 px less than the screen width for paint states 2 and 1.
			menu.leftWidths = ByteStream.layoutLines( menu.icons[0], menu.screenWidth - 10 );
			menu.rightWidths = ByteStream.layoutLines( menu.icons[4], menu.screenWidth - 10 );
			break;
		}
		}
	}

	/** Loads the sound resources snd0 to snd8. */
	private static void loadSounds()
	{
		String alst[] = new String[9];
		for ( int i = 0; i < 9; ++i )
			alst[i] = "snd" + i;
		SoundManager.load( alst, 9 );
		alst = null;
	} // function end

	/**
	 * True once frame passes frameLimit by two, for example at 18 when the limit is 16.
	 */
	public static boolean isFrameDone()
	{
		if ( frame >= frameLimit + 2 )
			return true;
		return false;
	}

}//public class GameScreen
