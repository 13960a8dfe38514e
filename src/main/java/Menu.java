/*
 * Builds a product purchase screen from MIDlet application properties. initProducts reads MG_Impl
 * to pick billingMode and parses the comma list in MG_PRODUCTS into productSlots together with buy
 * and catalog URIs. It must run first, after productIds and the text arrays are assigned.
 * selectItem loads a slot's texts and lays out the rows from the bottom of the screen upward.
 * processKeys reads keyState as a three-state machine (0 browsing, 1 confirming a URL, 2 notice)
 * and hands confirmed URLs to the openUrl hook.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class Menu {
    /**
     * Bits read by processKeys: 0x20 previous item, 0x40 next item, 8 or 0x10 toggle between
     * buttons, 2 back, 1 or 4 confirm.
     */
    public byte keyState;
    boolean hasHeader;
    ByteString leftCommand;
    ByteString rightCommand;
    private MIDlet midlet;
    public Object[] fonts;
    public boolean active;
    public int selectedIndex;
    private int selectedProduct;
    private String pendingUrl;
    /**
     * 0 means the left (buy) button is chosen, 1 the right (catalog) button, 2 neither button is
     * shown.
     */
    int mode;
    boolean showLeftButton;
    boolean showRightButton;
    public String[] productIds;
    public short[] productTitles;
    public short[] productLabels;
    public short[] productDescriptions;
    /**
     * Each entry is an index into productIds, or -1 for a LOG entry.
     */
    public int[] productSlots;
    private String[] buyUris;
    private String[] catUris;
    /**
     * 0 means billing is off; 1, 2 and 3 come from MG_Impl values static, wap and wapstatic.
     */
    public int billingMode;
    public int state;
    boolean hasMore;
    public short[] leftWidths;
    public short[] rightWidths;
    /**
     * Element 0 holds the line count that the layout multiplies by the row height.
     */
    short[] textLines;
    ByteString textItem;
    ByteString titleText;
    ByteString rightButtonLabel;
    int bannerHeight;
    int maxWidth;
    int arrowPhase;
    int rowY;
    int centerY;
    int textY;
    int leftButtonY;
    int rightButtonY;
    int headerHeight;
    public short[] textIds;
    public ByteString[] icons;
    int screenHeight;
    public int screenWidth;

    public Menu() {
        keyState = 0;
        hasHeader = true;
        leftCommand = null;
        rightCommand = null;
        midlet = null;
        fonts = null;
        active = false;
        selectedIndex = 0;
        selectedProduct = 0;
        pendingUrl = null;
        mode = 0;
        showLeftButton = true;
        showRightButton = true;
        productIds = null;
        productTitles = null;
        productLabels = null;
        productDescriptions = null;
        productSlots = null;
        buyUris = null;
        catUris = null;
        billingMode = 0;
        state = 0;
        hasMore = false;
        leftWidths = null;
        rightWidths = null;
        textLines = null;
        textItem = null;
        titleText = null;
        rightButtonLabel = null;
        bannerHeight = 0;
        maxWidth = 0;
        arrowPhase = 6;
        rowY = 0;
        centerY = 0;
        textY = 0;
        leftButtonY = 0;
        rightButtonY = 0;
        headerHeight = 0;
        // From this code, icons 1 to 3 give the LOG entry's texts, 5 to 8 the command labels and
        // 10 the left button label.
        textIds = new short[11];
        icons = new ByteString[11];
        screenHeight = -1;
        screenWidth = -1;
        // The -1 defaults are overwritten, so the layout works on a fixed 240 by 320 screen.
        screenWidth = 240;
        screenHeight = 320;
    }

    public final void processKeys() {
        switch(state) {
        case 0: // '\0'
            if((keyState & 0x20) != 0 && productSlots.length > 0) {
                selectedIndex--;
                if(selectedIndex < 0)
                    selectedIndex = productSlots.length - 1;
                selectedProduct = productSlots[selectedIndex];
                selectItem(selectedIndex);
            } else
            if((keyState & 0x40) != 0 && productSlots.length > 0) {
                selectedIndex++;
                selectedIndex %= productSlots.length;
                selectedProduct = productSlots[selectedIndex];
                selectItem(selectedIndex);
            } else
            if(((keyState & 8) != 0 || (keyState & 0x10) != 0) && productSlots.length > 0 && showLeftButton && showRightButton) {
                if(mode == 1) {
                    mode = 0;
                    // The break leaves the switch, but keyState is still cleared at the end.
                    break;
                }
                mode = 1;
            } else
            if((keyState & 2) != 0)
                active = false;
            else
            if((keyState & 1) != 0 || (keyState & 4) != 0)
                if(mode == 0) {
                    pendingUrl = buyUris[selectedIndex];
                    leftCommand = icons[7];
                    rightCommand = icons[8];
                    state = 1;
                } else
                if(mode == 1) {
                    // Reads as billingMode == 1 || (billingMode == 3 && no catalog URI); in that
                    // case state 2 shows a notice with only the right command instead of opening a
                    // URL.
                    if(billingMode == 1 || billingMode == 3 && (catUris[selectedIndex] == null || catUris[selectedIndex].compareTo("") == 0)) {
                        leftCommand = null;
                        rightCommand = icons[6];
                        state = 2;
                    } else {
                        leftCommand = icons[7];
                        rightCommand = icons[8];
                        pendingUrl = catUris[selectedIndex];
                        state = 1;
                    }
                }
            break;

        case 1: // '\001'
            if((keyState & 2) != 0) {
                leftCommand = icons[5];
                rightCommand = icons[6];
                state = 0;
                break;
            }
            // Confirming hands pendingUrl to openUrl but stays in state 1.
            if((keyState & 1) != 0)
                openUrl(pendingUrl);
            break;

        case 2: // '\002'
            if((keyState & 2) != 0) {
                leftCommand = icons[5];
                rightCommand = icons[6];
                state = 0;
            }
            break;
        }
        // Clearing here means each key press is acted on by one call only.
        keyState = 0;
    }

    protected void openUrl(String url) {
    }

    public final void initProducts() {
        midlet = ByteStream.midlet;
        String impl;
        // A missing property or "off" leaves billing disabled and skips parsing.
        if((impl = getAppProperty("MG_Impl")) != null && !impl.equals("off")) {
            if(impl.toLowerCase().equals("static"))
                billingMode = 1;
            else
            if(impl.toLowerCase().equals("wap"))
                billingMode = 2;
            else
            if(impl.toLowerCase().equals("wapstatic"))
                billingMode = 3;
            else {
                billingMode = 0;
                return;
            }
        } else {
            billingMode = 0;
            return;
        }
        String products;
        if((products = getAppProperty("MG_PRODUCTS")) == null || products.length() == 0) {
            billingMode = 0;
            return;
        }
        // First pass: count the listed entries that are LOG or a known product id
        int count = 0;
        int start = -1;
        int comma;
        do {
            // 44 is the comma character; when no comma follows, the token runs to the end of the
            // string and the loop ends.
            comma = products.indexOf(44, start + 1);
            String token = null;
            if(comma == -1)
                token = products.substring(start + 1);
            else
                token = products.substring(start + 1, comma);
            start = comma;
            if(token.equals("LOG")) {
                count++;
                // continue in a do-while still tests the loop condition, and start was already
                // moved past this token.
                continue;
            }
            boolean found = false;
            for(int idx = 0; idx < productIds.length; idx++) {
                // A duplicated id is counted each time it appears.
                if(!productIds[idx].equals(token))
                    continue;
                found = true;
                break;
            }

            if(found)
                count++;
        } while(comma != -1);
        if(count == 0)
            billingMode = 0;
        // With count 0 the arrays are still created, empty, so the later loops do nothing.
        productSlots = new int[count];
        buyUris = new String[count];
        catUris = new String[count];
        start = -1;
        // Second pass: fill the slots, skipping unknown ids
        for(int slot = 0; slot < productSlots.length; slot++) {
            int nextComma = products.indexOf(',', start + 1);
            String token = null;
            if(nextComma == -1)
                token = products.substring(start + 1);
            else
                token = products.substring(start + 1, nextComma);
            start = nextComma;
            if(token.equals("LOG")) {
                productSlots[slot] = -1;
                buyUris[slot] = null;
                catUris[slot] = getAppProperty("MG_CATURI_LOG");
                if(catUris[slot] != null)
                    catUris[slot] = catUris[slot].trim();
                continue;
            }
            // -2 marks an unknown token until the search below finds it.
            productSlots[slot] = -2;
            buyUris[slot] = null;
            catUris[slot] = null;
            for(int idx = 0; idx < productIds.length; idx++)
                if(productIds[idx].equals(token)) {
                    productSlots[slot] = idx;
                    buyUris[slot] = getAppProperty("MG_BUYURI_" + token);
                    catUris[slot] = getAppProperty("MG_CATURI_" + token);
                    if(buyUris[slot] != null)
                        buyUris[slot] = buyUris[slot].trim();
                    if(catUris[slot] != null)
                        catUris[slot] = catUris[slot].trim();
                    break;
                }

            // An unknown token reuses the same slot; for "A,X,LOG" with productIds {A}, count is
            // 2, X is skipped and LOG fills slot 1 with -1.
            if(productSlots[slot] == -2)
                slot--;
        }

    }

    private String getAppProperty(String key) {
        return midlet.getAppProperty(key);
    }

    public final void selectItem(int index) {
        selectedProduct = productSlots[index];
        // A LOG slot (-1) has no product entry, so its texts come from icons instead.
        if(selectedProduct != -1) {
            textItem = ByteStream.getText(productDescriptions[selectedProduct], null);
            rightButtonLabel = ByteStream.getText(productLabels[selectedProduct], null);
            titleText = ByteStream.getText(productTitles[selectedProduct], null);
            // With billingMode 0 the button flags and mode keep their previous values.
            switch(billingMode) {
            case 1: // '\001'
                showLeftButton = false;
                showRightButton = true;
                mode = 1;
                break;

            case 2: // '\002'
                showLeftButton = false;
                showRightButton = false;
                mode = 2;
                break;

            case 3: // '\003'
                showRightButton = true;
                // In wapstatic mode the left buy button appears only for a non-empty buy URI;
                // otherwise the catalog button is preselected.
                if(buyUris[index] != null && buyUris[index].compareTo("") != 0) {
                    showLeftButton = true;
                    mode = 0;
                } else {
                    showLeftButton = false;
                    mode = 1;
                }
                break;
            }
        } else {
            textItem = icons[1];
            rightButtonLabel = icons[2];
            titleText = icons[3];
            showLeftButton = false;
            if(billingMode == 2) {
                if(catUris[index] != null) {
                    String s = catUris[index];
                    s.compareTo("");
                }
                showRightButton = false;
                mode = 2;
            } else {
                showRightButton = true;
                mode = 1;
            }
        }
        // Mode 2 shows no buttons, so there is no left command to select one.
        if(mode != 2)
            leftCommand = icons[5];
        else
            leftCommand = null;
        rightCommand = icons[6];
        // Lay out the screen from the bottom up
        Menu menu = this;
        // Starts at four fifths of the screen width; the button labels below can only widen it.
        menu.maxWidth = menu.screenWidth * 4 / 5;
        int y = menu.screenHeight;
        menu.headerHeight = 0;
        if(menu.hasHeader) {
            ByteStream.restoreState(menu.fonts[3]);
            // getTotalHeight() - getHeight() is the row height used for every font in this layout.
            menu.headerHeight = ByteStream.getTotalHeight() - ByteStream.getHeight();
            y -= menu.headerHeight;
        }
        y -= 2;
        if(menu.showRightButton) {
            y -= 5;
            int buttonWidth;
            if(menu.mode == 1)
                ByteStream.restoreState(menu.fonts[2]);
            else
                ByteStream.restoreState(menu.fonts[1]);
            y -= ByteStream.getTotalHeight() - ByteStream.getHeight();
            // rightButtonY holds the lower row and leftButtonY the upper one; the drawing code
            // relies on that pairing.
            menu.rightButtonY = y;
            // Button width is the label width plus 6, plus one row height, plus 6.
            if((buttonWidth = ByteStream.measureWidth(menu.rightButtonLabel) + 6 + ByteStream.getTotalHeight() - ByteStream.getHeight() + 6) > menu.maxWidth)
                menu.maxWidth = buttonWidth;
        }
        if(menu.showLeftButton) {
            y -= 5;
            int buttonWidth;
            if(menu.mode == 0)
                ByteStream.restoreState(menu.fonts[2]);
            else
                ByteStream.restoreState(menu.fonts[1]);
            y -= ByteStream.getTotalHeight() - ByteStream.getHeight();
            menu.leftButtonY = y;
            if((buttonWidth = ByteStream.measureWidth(menu.icons[10]) + 6 + ByteStream.getTotalHeight() - ByteStream.getHeight() + 6) > menu.maxWidth)
                menu.maxWidth = buttonWidth;
        }
        if(menu.showRightButton && menu.showLeftButton) {
            y -= 2;
            // With both buttons a 2 px gap is added, and leftButtonY moves up to include it.
            menu.leftButtonY = y;
        }
        y -= 2;
        ByteStream.restoreState(menu.fonts[0]);
        menu.textLines = ByteStream.layoutLines(menu.textItem, menu.screenWidth - 7);
        // textY is the top of the wrapped text block, textLines[0] rows above the buttons.
        menu.textY = y -= menu.textLines[0] * ByteStream.getTotalHeight();
        menu.rowY = y -= ByteStream.getTotalHeight();
        // centerY is the vertical middle of the title row.
        menu.centerY = menu.rowY + (ByteStream.getTotalHeight() - ByteStream.getHeight() >> 1);
        y--;
        ByteStream.restoreState(menu.fonts[4]);
        menu.bannerHeight = ByteStream.getTotalHeight() - ByteStream.getHeight() + 1 + 1;
        // The banner is counted only when it fits in the space left above the title.
        if(y >= menu.bannerHeight) {
            menu.hasMore = true;
            y -= menu.bannerHeight;
        } else {
            menu.hasMore = false;
        }
        // Spread the remaining free space between the rows
        if(y > 0) {
            int rowShare = y * 3 / 10;
            int textShare = y >> 2;
            int buttonShare = y >> 2;
            menu.rowY -= y - rowShare;
            menu.centerY -= y - rowShare;
            menu.textY -= (y - rowShare) - textShare;
            menu.leftButtonY -= ((y - rowShare) - textShare) - buttonShare;
            menu.rightButtonY -= ((y - rowShare) - textShare) - buttonShare;
        }
    }

    final void drawButton(Graphics g, int y, int width, ByteString label, boolean selected) {
        boolean drawArrow = false;
        if(selected) {
            ByteStream.restoreState(fonts[2]);
            // An arrow marks the selected button only when the selected and normal fonts are the
            // same object, because then the font alone cannot show the selection.
            if(fonts[2] == fonts[1])
                drawArrow = true;
        } else {
            ByteStream.restoreState(fonts[1]);
        }
        int textHeight;
        // The button is centred horizontally; its height is the row height plus 5.
        int x = screenWidth - width >> 1;
        textHeight = ByteStream.getTotalHeight() - ByteStream.getHeight();
        int height = textHeight + 3 + 2;
        g.setColor(0);
        // A black rectangle one pixel wider and taller sits under the fill, showing as a shadow on
        // the right and bottom, while the lighter lines give a highlight on the top and left.
        g.fillRect(x, y, width, height);
        g.setColor(19855);
        g.fillRect(x, y, width - 1, height - 1);
        g.setColor(7314887);
        g.drawLine(x + 1, y + 1, (x + width) - 2, y + 1);
        g.drawLine(x + 1, y + 1, x + 1, (y + height) - 3);
        if(drawArrow) {
            g.setColor(0xffffff);
            int arrowX = x + (textHeight >> 1) + 3;
            int arrowY = y + (height >> 1);
            textHeight = (textHeight >> 1) - 1;
            for(int step = 0; step <= textHeight; step++) {
                g.drawLine(arrowX - step, arrowY - step, arrowX - step, arrowY + step);
            }

        }
        // 0x10 | 1 is Graphics.TOP | Graphics.HCENTER, centring the label on the screen two pixels
        // below the button top.
        ByteStream.drawText(label, screenWidth >> 1, y + 2, 0x10 | 1);
    }
}
