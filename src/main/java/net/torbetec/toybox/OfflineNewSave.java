/*
 * Builds new save slots from a template and keeps the slot-4 sandbox topped up to policy minimums.
 * create deep-copies the starter tables, runs migration, sets identity and ownership, then grants
 * the starter characters, or for slot 4 grants every listed character, equipment piece and
 * imagination and calls refill. refill chains the sandbox steps (equipment caps, skill slots,
 * rings, ring abilities, quest clears) and then raises wallet, stock and item counts. The steps
 * raise values rather than lower them and report whether anything changed; each first checks
 * OfflineSlotPolicy.unbound and returns false when it rejects the save, except refill, which
 * throws.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineNewSave {
	/**
	 * Ensures each policy quest has a progress row played and cleared at least once, indexing
	 * existing rows by questLevelId first; if two rows share an id, the later one is updated.
	 */
	public static boolean completeSandboxQuests(JSONObject save, JSONObject policy) throws JSONException {
		if (!OfflineSlotPolicy.unbound(save)) return false;
		JSONObject tables = save.getJSONObject("tables");
		JSONArray progress = tables.getJSONArray("questProgress");
		HashMap<Long, JSONObject> rows = new HashMap<>();
		for (int i = 0; i < progress.length(); i++)
			rows.put(progress.getJSONObject(i).getLong("questLevelId"), progress.getJSONObject(i));
		long userId = tables.getJSONArray("info").getJSONObject(0).getLong("userId");
		// A separate sandboxMissionQuests list takes precedence; without it the unlockedQuests
		// list that create uses is applied.
		JSONArray quests = policy.getJSONArray(policy.has("sandboxMissionQuests") ? "sandboxMissionQuests" : "unlockedQuests");
		boolean changed = false;
		for (int i = 0; i < quests.length(); i++) {
			JSONObject quest = quests.getJSONObject(i);
			long id = quest.getLong("questLevelId");
			JSONObject row = rows.get(id);
			if (row == null) {
				// New rows copy the quest level and start their counters at zero; the checks below
				// then raise clear and play counts to 1.
				row = new JSONObject().put("userId", userId).put("questLevelId", id).put("level", quest.getInt("level"))
					.put("playCountOfDay", 0).put("lastPlayedAt", 0).put("readState", 1)
					.put("bossClearRank", 0).put("bossClearTurn", 0).put("clearTurn", 0);
				progress.put(row); changed = true;
			}
			if (row.optInt("clearCount") < 1) { row.put("clearCount", 1); changed = true; }
			if (row.optInt("playCount") < 1) { row.put("playCount", 1); changed = true; }
			JSONArray mission = quest.optJSONArray("bonusMission");
			// Marks are copied only when the stored array is missing or differs, and reparsing
			// keeps the row from sharing the policy's array.
			if (mission != null && !sameMarks(row.optJSONArray("bonusMission"), mission)) {
				row.put("bonusMission", new JSONArray(mission.toString())); changed = true;
			}
			if (!row.has("clearRank")) row.put("clearRank", 0);
		}
		JSONArray flags = tables.getJSONArray("systemFlag");
		// The flag with this id is forced to 1, and is added with the save's userId when absent.
		JSONObject flag = OfflineEconomy.find(flags, "systemFlagId", 91210015L);
		if (flag == null) { flags.put(new JSONObject().put("userId", userId).put("systemFlagId", 91210015L).put("flagValue", 1)); changed = true; }
		else if (flag.optInt("flagValue") != 1) { flag.put("flagValue", 1); changed = true; }
		return changed;
	}

	/**
	 * Builds a fresh save for slots 1 to 4, slot 4 being the sandbox; the template must be version
	 * 1, and reparsing its JSON leaves the template unchanged across calls.
	 */
	public static JSONObject create(int slot, JSONObject template, JSONObject equipmentTable, long now)
	throws IOException, NoSuchAlgorithmException, JSONException {
		if (slot < 1 || slot > 4 || template.getInt("version") != 1) throw new IOException("Unknown save template");
		JSONObject copy = new JSONObject(template.getJSONObject("starter").toString());
		JSONObject tables = copy.getJSONObject("table").getJSONObject("replace");
		JSONObject save = new JSONObject().put("schema", 1).put("revision", 0).put("tables", tables);
		// Migration must leave a forge object holding settings and claims, since getJSONObject
		// below throws when a key is absent.
		OfflineMigration.apply(save, template.getJSONObject("starter").toString(), now);
		JSONObject forge = save.getJSONObject("forge");
		forge.put("newAdventure", true).put("slotKind", slot == 4 ? "sandbox" : "normal");
		OfflineSlotPolicy.identity(save, slot);
		forge.getJSONObject("settings").put("gemMultiplier", 2).put("pace", "default");
		JSONObject info = tables.getJSONArray("info").getJSONObject(0);
		// owner sets every userId in the copied tables, at any depth, to the first info row's id.
		long userId = info.getLong("userId"); owner(tables, userId);
		info.put("name", slot == 4 ? "All-Data" : "New Adventure").put("registeredAt", now)
			.put("lastLoginedAt", now).put("baseApUpdatedAt", now);
		JSONArray starters = template.getJSONArray("starterCharacters");
		if (slot == 4) {
			info.put("totalExp", template.getLong("sandboxTotalExp"));
			// Each character is granted before its pc row is looked up, and the lookup result is
			// used without a null check, so the grant must create the row; the row then takes its
			// stats from maximumCharacters.
			Iterator<String> keys = equipmentTable.getJSONObject("characters").keys();
			while (keys.hasNext()) {
				String key = keys.next();
				OfflineEconomy.grantRaw(save, reward(5, Long.parseLong(key), 1L), equipmentTable);
				JSONObject pc = OfflineEconomy.find(tables.getJSONArray("pc"), "pcId", Long.parseLong(key));
				JSONObject max = template.getJSONObject("maximumCharacters").getJSONObject(key);
				for (String name : new String[]{"totalExp", "hp", "mp", "limitBreakCount", "levelUpperCount"}) pc.put(name, max.get(name));
			}
			keys = equipmentTable.getJSONObject("equipment").keys();
			while (keys.hasNext()) OfflineEconomy.grantRaw(save, reward(2, Long.parseLong(keys.next()), 1L), equipmentTable);
			keys = equipmentTable.getJSONObject("imaginations").keys();
			while (keys.hasNext()) OfflineEconomy.grantRaw(save, reward(7, Long.parseLong(keys.next()), 4L), equipmentTable);
			// Sandbox quests start at one play and clear with marks [0,0,0], each with a
			// quest:first:<id> claim whose base and applied are 0.
			JSONArray quests = template.getJSONArray("unlockedQuests");
			JSONArray questProgress = tables.getJSONArray("questProgress");
			for (int i = 0; i < quests.length(); i++) {
				JSONObject quest = quests.getJSONObject(i);
				long id = quest.getLong("questLevelId");
				questProgress.put(new JSONObject().put("userId", info.getLong("userId")).put("questLevelId", id)
					.put("level", quest.getInt("level")).put("playCount", 1).put("clearCount", 1).put("clearRank", 0)
					.put("bonusMission", new JSONArray("[0,0,0]")).put("playCountOfDay", 0).put("lastPlayedAt", 0)
					.put("readState", 1).put("bossClearRank", 0).put("bossClearTurn", 0).put("clearTurn", 0));
				forge.getJSONObject("claims").put("quest:first:" + id, new JSONObject().put("at", now)
					.put("sourceKind", "sandboxUnlock").put("sourceId", id).put("base", 0).put("applied", 0));
			}
			// The template doubles as refill's policy, so it must also hold cubes,
			// equipmentStockAddCount, forgePoints, col, materials, materialAmount and scoutPoints;
			// refill throws unless OfflineSlotPolicy.unbound accepts the slot-4 identity set
			// above.
			refill(save, template); OfflineSlotPolicy.repairUnboundFeatures(save);
		} else for (int i = 0; i < starters.length(); i++)
			OfflineEconomy.grantRaw(save, reward(5, starters.getLong(i), 1L), equipmentTable);
		// Slot j of every party takes starter j with that pc's current hp and mp, so each party
		// needs at least as many slots as there are starters.
		JSONArray parties = tables.getJSONArray("party");
		for (int i = 0; i < parties.length(); i++) {
			JSONArray slots = parties.getJSONObject(i).getJSONArray("slots");
			for (int j = 0; j < starters.length(); j++) {
				JSONObject pc = OfflineEconomy.find(tables.getJSONArray("pc"), "pcId", starters.getLong(j));
				slots.getJSONObject(j).put("pcId", pc.getLong("pcId")).put("hp", pc.getLong("hp")).put("mp", pc.getLong("mp"));
			}
		}
		forge.put("initialization", new JSONObject().put("policyVersion", 1).put("slot", slot).put("at", now)
			.put("nativeMaxStatsScope", "Unequipped, no slot-skill or Imaginarium bonuses"));
		OfflineSocial.meta(save); forge.put("socialSlot", slot);
		return save;
	}
	/**
	 * Adds only the shortfall, treating a missing row as zero: holding 7 against a minimum of 12
	 * adds 5, holding 15 adds nothing.
	 */
	private static void floorItem(JSONObject save, long itemId, long minimum) throws IOException, JSONException {
		JSONObject item = OfflineEconomy.find(save.getJSONObject("tables").getJSONArray("item"), "itemId", itemId);
		long amount = item == null ? 0 : item.getLong("amount");
		if (amount < minimum) OfflineEconomy.item(save, itemId, minimum - amount);
	}
	/**
	 * Raises each stock item's limit break, and refining level when maximizeLevel is set, to the
	 * cap keyed by its equipmentId; a missing refiningLevel counts as 1. An out-of-range cap
	 * throws with earlier items already raised.
	 */
	public static boolean maximizeSandboxEquipment(JSONObject save, JSONObject policy) throws IOException, JSONException {
		if (!OfflineSlotPolicy.unbound(save)) return false;
		JSONObject caps = policy.optJSONObject("maximumSandboxArmor"); if (caps == null) return false;
		JSONArray stock = save.getJSONObject("tables").getJSONArray("equipmentStock");
		boolean changed = false;
		for (int i = 0; i < stock.length(); i++) {
			JSONObject item = stock.getJSONObject(i), cap = caps.optJSONObject(Long.toString(item.getLong("equipmentId")));
			if (cap == null) continue;
			int bounds = cap.getInt("limitBreakCount");
			if (bounds < 1 || bounds > 4) throw new IOException("Invalid sandbox equipment cap");
			if (item.getInt("limitBreakCount") < bounds) { item.put("limitBreakCount", bounds); changed = true; }
			if (cap.optBoolean("maximizeLevel")) {
				int level = cap.getInt("levelCap");
				if (level < 1 || level > 50) throw new IOException("Invalid sandbox equipment level");
				if (item.optInt("refiningLevel", 1) < level) { item.put("refiningLevel", level); changed = true; }
			}
		}
		return changed;
	}
	public static boolean maximizeSandboxSkills(JSONObject save, JSONObject policy) throws IOException, JSONException {
		if (!OfflineSlotPolicy.unbound(save)) return false;
		JSONObject policySkills = policy.optJSONObject("sandboxSkillSlots"); if (policySkills == null) return false;
		if (policySkills.getInt("version") != 1) throw new IOException("Unknown sandbox skill policy");
		JSONObject characters = policySkills.getJSONObject("characters");
		// Starts true when the stored version or roster count is stale, so recording them below
		// counts as a change even if no skills differ.
		boolean changed = sandboxSkillsPending(save, policy); JSONArray pcs = save.getJSONObject("tables").getJSONArray("pc");
		for (int i = 0; i < pcs.length(); i++) {
			JSONObject pc = pcs.getJSONObject(i);
			JSONArray desired = characters.optJSONArray(Long.toString(pc.getLong("pcId")));
			JSONObject manual = save.getJSONObject("forge").optJSONObject("manualSkillSlots");
			// Characters flagged in manualSkillSlots keep their current slotSkills.
			if (manual != null && manual.optBoolean(Long.toString(pc.getLong("pcId")))) continue;
			if (desired != null && !OfflineState.sameJson(pc.optJSONArray("slotSkills"), desired)) {
				pc.put("slotSkills", new JSONArray(desired.toString())); changed = true;
			}
		}
		// Storing these makes sandboxSkillsPending false until the policy version rises or the pc
		// count changes.
		save.getJSONObject("forge").put("sandboxSkillVersion", policySkills.getInt("version"))
			.put("sandboxSkillRosterCount", pcs.length());
		return changed;
	}
	/**
	 * Recursively walks objects and arrays, overwriting every userId value and leaving the other
	 * values unchanged.
	 */
	static void owner(Object node, long userId) throws JSONException {
		if (node instanceof JSONObject) {
			JSONObject object = (JSONObject)node; Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				if (key.equals("userId")) object.put(key, userId); else owner(object.get(key), userId);
			}
		} else if (node instanceof JSONArray) {
			JSONArray array = (JSONArray)node;
			for (int i = 0; i < array.length(); i++) owner(array.get(i), userId);
		}
	}
	public static boolean provisionSandboxAbilities(JSONObject save, JSONObject policy, boolean force) throws IOException, JSONException {
		if (!OfflineSlotPolicy.unbound(save)) return false;
		JSONObject abilityPolicy = policy.optJSONObject("sandboxRingAbilities"); if (abilityPolicy == null) return false;
		JSONObject forge = save.getJSONObject("forge");
		int version = abilityPolicy.getInt("version");
		// Unless forced, a save already at or above the policy version is skipped before the
		// policy is validated.
		if (!force && forge.optInt("sandboxRingAbilityVersion") >= version) return false;
		JSONArray rows = abilityPolicy.getJSONArray("items");
		if (version != 1) throw new IOException("Invalid sandbox ability policy");
		boolean changed = forge.optInt("sandboxRingAbilityVersion") != version;
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i); long item = row.getLong("itemId"); int amount = row.getInt("amount");
			// A row outside the id range or with an amount other than 12 or 24 throws after
			// earlier rows were floored.
			if (item < 402900001L || item > 402900203L || (amount != 12 && amount != 24)) throw new IOException("Invalid ring ability item");
			JSONObject target = OfflineEconomy.find(save.getJSONObject("tables").getJSONArray("item"), "itemId", item);
			if (target == null || target.optLong("amount") < amount) { floorItem(save, item, amount); changed = true; }
		}
		forge.put("sandboxRingAbilityVersion", version); return changed;
	}
	/**
	 * Drops unprotected ring copies, converts kept ones to their element's byElement ring at limit
	 * break 4 and refining 50, then tops each element up to 12 copies.
	 */
	public static boolean provisionSandboxRings(JSONObject save, JSONObject policy, boolean force) throws IOException, JSONException {
		if (!OfflineSlotPolicy.unbound(save)) return false;
		JSONObject rings = policy.optJSONObject("sandboxRings");
		if (rings == null) return false;
		JSONObject forge = save.getJSONObject("forge"); int version = rings.getInt("version");
		if (!force && forge.optInt("sandboxRingVersion") >= version) return false;
		if (version != 1 || rings.getInt("copiesPerElement") != 12) throw new IOException("Invalid sandbox ring policy");
		JSONObject tables = save.getJSONObject("tables"), info = tables.getJSONArray("info").getJSONObject(0);
		JSONObject equipment = rings.getJSONObject("equipment"), byElement = rings.getJSONObject("byElement");
		HashSet<Long> referenced = new HashSet<>();
		// Rings referenced by any positive badgeEquipmentStockId stay protected; a missing
		// supporterPcSlot table adds nothing.
		ringReferences(tables.getJSONArray("pc"), referenced); ringReferences(tables.getJSONArray("party"), referenced);
		ringReferences(tables.optJSONArray("supporterPcSlot"), referenced);
		HashMap<String, Integer> counts = new HashMap<>(); JSONArray old = tables.getJSONArray("equipmentStock"), kept = new JSONArray();
		boolean changed = forge.optInt("sandboxRingVersion") != version;
		// New ids start above both the stored counter and the largest stock id, so they cannot
		// collide.
		long highest = info.optLong("lastEquipmentStockId");
		for (int i = 0; i < old.length(); i++) highest = Math.max(highest, old.getJSONObject(i).getLong("id"));
		for (int i = 0; i < old.length(); i++) {
			JSONObject item = old.getJSONObject(i), ring = equipment.optJSONObject(item.get("equipmentId").toString());
			if (ring == null) { kept.put(item); continue; }
			JSONArray abilities = item.optJSONArray("abilitySlots");
			// Non-plus copies that are unreferenced, not favorited and without abilities are dropped
			boolean protectedCopy = ring.getBoolean("plus") || referenced.contains(item.getLong("id")) ||
				item.optBoolean("isFavorite") || (abilities != null && abilities.length() != 0);
			if (!protectedCopy) { changed = true; continue; }
			String element = Integer.toString(ring.getInt("element")); long id = byElement.getLong(element);
			// Conversion or raising counts as a change; Math.max below keeps higher values intact.
			if (item.getLong("equipmentId") != id || item.getInt("limitBreakCount") < 4 || item.getInt("refiningLevel") < 50) changed = true;
			item.put("equipmentId", id)
				.put("limitBreakCount", Math.max(4, item.getInt("limitBreakCount")))
				.put("refiningLevel", Math.max(50, item.getInt("refiningLevel")));
			kept.put(item); counts.put(element, counts.containsKey(element) ? counts.get(element) + 1 : 1);
		}
		Iterator<String> elements = byElement.keys();
		while (elements.hasNext()) {
			String element = elements.next();
			int have = counts.containsKey(element) ? counts.get(element) : 0;
			// For example, 3 kept copies with highest at 100 adds ids 101 to 109; elements above
			// 12 keep every protected copy.
			while (have < 12) {
				if (highest >= Integer.MAX_VALUE) throw new IOException("Equipment stock ID exhausted");
				kept.put(new JSONObject().put("userId", info.get("userId")).put("id", ++highest)
					.put("equipmentId", byElement.getLong(element)).put("limitBreakCount", 4)
					.put("refiningLevel", 50).put("isFavorite", false).put("abilitySlots", new JSONArray()));
				have += 1; changed = true;
			}
		}
		// When nothing changed, the original stock array and counter stay in place.
		if (changed) { tables.put("equipmentStock", kept); info.put("lastEquipmentStockId", highest); forge.put("sandboxRingVersion", version); }
		return changed;
	}
	/**
	 * Runs every sandbox step with rings and abilities forced, then raises cubes, stock expansion,
	 * forge points and item floors to at least the policy values, so nothing is lowered.
	 */
	public static void refill(JSONObject save, JSONObject policy) throws IOException, JSONException {
		JSONObject forge = save.getJSONObject("forge");
		if (!OfflineSlotPolicy.unbound(save)) throw new IOException("Sandbox resources belong only to All-Data");
		maximizeSandboxEquipment(save, policy);
		maximizeSandboxSkills(save, policy);
		provisionSandboxRings(save, policy, true);
		provisionSandboxAbilities(save, policy, true);
		completeSandboxQuests(save, policy);
		JSONObject wallet = save.getJSONObject("offlineWallet");
		wallet.put("free", Math.max(wallet.optLong("free"), policy.getLong("cubes")));
		JSONArray infos = save.getJSONObject("tables").getJSONArray("info"); JSONObject info = infos.getJSONObject(0);
		info.put("equipmentStockAddCount", Math.max(info.optInt("equipmentStockAddCount"), policy.getInt("equipmentStockAddCount")));
		forge.put("forgePoints", Math.max(forge.getLong("forgePoints"), policy.getLong("forgePoints")));
		floorItem(save, 205000001L, policy.getLong("col"));
		JSONArray materials = policy.getJSONArray("materials");
		for (int i = 0; i < materials.length(); i++) floorItem(save, materials.getLong(i), policy.getLong("materialAmount"));
		JSONArray scouts = policy.getJSONArray("scoutPoints");
		for (int i = 0; i < scouts.length(); i++) floorItem(save, scouts.getLong(i), 9999L);
	}
	/**
	 * Builds the type, id and amount object that OfflineEconomy.grantRaw consumes.
	 */
	private static JSONObject reward(int type, long id, long amount) throws JSONException {
		return new JSONObject().put("type", type).put("id", id).put("amount", amount);
	}
	/**
	 * Same walk as owner, collecting positive badgeEquipmentStockId values; zero or missing ones
	 * are ignored.
	 */
	private static void ringReferences(Object node, Set<Long> ids) throws JSONException {
		if (node instanceof JSONObject) {
			JSONObject object = (JSONObject)node; Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				if (key.equals("badgeEquipmentStockId")) { long id = object.optLong(key); if (id > 0) ids.add(id); }
				else ringReferences(object.get(key), ids);
			}
		} else if (node instanceof JSONArray) {
			JSONArray array = (JSONArray)node;
			for (int i = 0; i < array.length(); i++) ringReferences(array.get(i), ids);
		}
	}
	/**
	 * Compares entries as ints; a null or differently sized stored array never matches, so it is
	 * replaced.
	 */
	private static boolean sameMarks(JSONArray stored, JSONArray policy) {
		if (stored == null || stored.length() != policy.length()) return false;
		for (int i = 0; i < policy.length(); i++) if (stored.optInt(i) != policy.optInt(i)) return false;
		return true;
	}
	/**
	 * A roster count never recorded defaults to -1, so it always differs from the pc count.
	 */
	public static boolean sandboxSkillsPending(JSONObject save, JSONObject policy) throws JSONException {
		JSONObject policySkills = policy.optJSONObject("sandboxSkillSlots");
		JSONObject forge = save.getJSONObject("forge");
		return OfflineSlotPolicy.unbound(save) && policySkills != null && (forge.optInt("sandboxSkillVersion") < policySkills.getInt("version") ||
			forge.optInt("sandboxSkillRosterCount", -1) != save.getJSONObject("tables").getJSONArray("pc").length());
	}
}
