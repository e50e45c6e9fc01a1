/*
 * Checks and converts one imported slot. Open slots are refused unless openEnabled is set; the
 * slot is then migrated, codes from the ledger are delivered into it, and its tables are validated
 * last.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

class SlotImportPreparation implements OfflineSlots.ImportPreparation {
    private final boolean openEnabled;
    private final String initial;
    private final long now;
    private final JSONObject ledger;
    private final JSONObject content;

    SlotImportPreparation(
            boolean openEnabled,
            String initial,
            long now,
            JSONObject ledger,
            JSONObject content
    ) {
        this.openEnabled = openEnabled;
        this.initial = initial;
        this.now = now;
        this.ledger = ledger;
        this.content = content;
    }

    @Override
    public void prepare(JSONObject slot, int index, int total) throws IOException, NoSuchAlgorithmException, JSONException {
        if (OfflineSlotPolicy.type(slot).equals("open") && !openEnabled) {
            // The check comes before any change, so a refused slot is left as it was given.
            throw new IOException("Open Forge imports are not available in this update yet");
        }
        OfflineMigration.apply(slot, initial, now);
        OfflineCodes.deliverFrom(ledger, slot, total, now, content);
        // getJSONObject throws JSONException when the slot has no tables object.
        OfflineState.validate(slot.getJSONObject("tables"));
    }
}
