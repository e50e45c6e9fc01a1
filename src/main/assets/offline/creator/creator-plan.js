/*
 * Plans a creator generation. ForgeCreatorPlan.build(pack, retired, catalog, recipes, installed,
 * options) returns the request OfflineCreatorGeneration.prepare takes:
 *   serial      the pack serial (0 with no pack)
 *   native      {kind: [{root, id, donor, fields}]} rows to clone, from recipes.rows
 *   assets      artwork to stage (entries carried by the records as "assets")
 *   characters, titles, equipment, items, events   the catalogue records
 *   released    the ids of each section that the game may show
 *   warnings    notes for the log
 * recipes.rows maps a section to the master rows each of its records needs:
 *   {"characters": [{"kind": "pc", "root": 0, "fields": {"<slot>": "<record property>"}}]}
 * A row whose master file is not installed is left out with a warning.
 */
var ForgeCreatorPlan = (function () {
  var SECTIONS = ["characters", "titles", "equipment", "items", "events"];

  function build(pack, retired, catalog, recipes, installed, options) {
    var request = { serial: pack ? pack.serial : 0, native: {}, assets: [], released: {}, warnings: [] };
    var seen = {};
    var sources = (pack ? [pack] : []).concat(Array.isArray(retired) ? retired : []);
    var rows = recipes && recipes.rows ? recipes.rows : {};
    var masters = recipes && recipes.masters ? recipes.masters : {};
    SECTIONS.forEach(function (section) { request[section] = []; request.released[section] = []; });
    sources.forEach(function (source, number) {
      SECTIONS.forEach(function (section) {
        (source[section] || []).forEach(function (record) {
          // The current pack comes first, so a retired copy of the same id is skipped.
          if (seen[record.id]) return;
          seen[record.id] = true;
          request[section].push(record);
          // Retired records stay usable by saves that own them, but are no longer offered.
          if (number === 0 && pack) request.released[section].push(record.id);
          (record.assets || []).forEach(function (asset) { request.assets.push(asset); });
          (rows[section] || []).forEach(function (recipe) {
            var logical = masters[recipe.kind] ? masters[recipe.kind].logical : null;
            if (!logical || installed[logical] !== true) {
              request.warnings.push("Creator: " + recipe.kind + " master not installed; " + record.id + " has no native row");
              return;
            }
            var fields = {};
            Object.keys(recipe.fields || {}).forEach(function (slot) {
              var value = record[recipe.fields[slot]];
              if (value !== undefined) fields[slot] = value;
            });
            (request.native[recipe.kind] = request.native[recipe.kind] || [])
              .push({ root: recipe.root, id: record.id, donor: record.donorId, fields: fields });
          });
        });
      });
    });
    return request;
  }

  return { build: build };
})();
