/*
 * Holds the parts specification that OfflineGameDataParts.open parses.
 */
package net.torbetec.toybox;

final class OfflineGameDataPartsConfig {
    /**
     * The three part sizes, 1600000000 + 1600000000 + 1348340390, sum to the archiveBytes of
     * 4548340390, as the constructor requires. Each part is under its 2000000000 limit.
     */
    static final String JSON = "{\"schema\":1,\"id\":\"saoub-original-cache-v1-parts\",\"archive\":\"SAOUB-FORGE-game-data-v1.zip\",\"archiveBytes\":4548340390,\"archiveSha256\":\"b80ee511c8adbe6def76f682ac8e877aa95c8a969500089ad079cc5052c626f3\",\"contentManifestSha256\":\"39bd83c292fcf79952896c9dbe87d43ef9f345db3b207b78cf7735b2899357b0\",\"parts\":[{\"name\":\"SAOUB-FORGE-game-data-v1.zip.001\",\"bytes\":1600000000,\"sha256\":\"606c6c358724d8a6ba2d329a22b01c6e9a35936acffa5f6fd208b3181b9b2a35\"},{\"name\":\"SAOUB-FORGE-game-data-v1.zip.002\",\"bytes\":1600000000,\"sha256\":\"c47f911952e50a55ee9ca8a7a4eb6b92c84d958f0f7df479035ae054badea538\"},{\"name\":\"SAOUB-FORGE-game-data-v1.zip.003\",\"bytes\":1348340390,\"sha256\":\"cf4903c826aab5bd03bb0291c11256a63082d5819d380ef9e657e2ad6376bf65\"}]}";
}
