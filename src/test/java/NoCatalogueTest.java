import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class NoCatalogueTest {
    @Test
    public void withoutMgImplNoEntryOpensTheCatalogue() throws Exception {
        // Program.jad without its MG_* catalogue
        List<String> lines = new ArrayList<String>();
        // Only lines starting with MG_ are dropped; the other properties stay as they are.
        for(String line : Files.readAllLines(Paths.get("Program.jad")))
            if(!line.startsWith("MG_"))
                lines.add(line);
        // A temporary copy, so Program.jad itself is left unchanged for the other tests.
        Path jad = Files.createTempFile("plain", ".jad");
        jad.toFile().deleteOnExit();
        Files.write(jad, lines);
        CatalogueTest.chooseEntryAboveExit(jad.toString());
        long end = System.currentTimeMillis() + 5000;
        // While the game stays in mode 4, the choice has not been acted on yet.
        while(GameScreen.mode == 4 && System.currentTimeMillis() < end)
            Thread.sleep(20);
        // the entry above Exit is then another path, and the game goes on to it
        assertTrue("mode " + GameScreen.mode, GameScreen.mode != 4 && GameScreen.mode != 8);
    }
}
