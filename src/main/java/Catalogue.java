/**
 * The product catalogue that CarTable.menu holds (GameScreen mode 8): the products the JAD's
 * MG_PRODUCTS may list, their texts, and the link that confirming hands to the game loop.
 */
final class Catalogue extends Menu {
    Catalogue() {
        // Parallel arrays: entry i of each text-id array below belongs to productIds[i], so adding
        // a product means extending all four together.
        productIds = new String[] {"GAME1", "GAME2"};
        // Text ids (tools/text/en.txt): title row, right button and description of each product
        productTitles = new short[] {492, 495};
        productLabels = new short[] {493, 496};
        productDescriptions = new short[] {491, 494};
        // 480 notice, 481-483 the LOG entry's text, button and title, 484 confirm, 485-488 soft
        // labels, 489 header, 490 left button
        for(int i = 0; i < textIds.length; i++)
            textIds[i] = (short)(480 + i);
    }

    /** GameScreen's loop sends the URL through platformRequest, then the MIDlet exits. */
    protected void openUrl(String url) {
        // Only stores the URL; the request itself is made later by the game loop.
        GameScreen.platformUrl = url;
    }
}
