/*
 * Plans the scout part of a creator generation. ForgeScoutPlan.build(pack, retired, catalog,
 * recipes, installed) returns {native: {lottery: [...]}, assets, scouts, scoutAnimations,
 * warnings}; the planner merges it into the creator request. recipes.rows.scouts lists the
 * lottery rows each scout needs, in the form creator-plan.js uses.
 */
var ForgeScoutPlan = (function () {
  function build(pack, retired, catalog, recipes, installed) {
    var result = { native: { lottery: [] }, assets: [], scouts: [], scoutAnimations: [], warnings: [] };
    var seen = {};
    var rows = recipes && recipes.rows && recipes.rows.scouts ? recipes.rows.scouts : [];
    var logical = "master/divided/lottery.enc";
    var sources = (pack ? [pack] : []).concat(Array.isArray(retired) ? retired : []);
    sources.forEach(function (source) {
      (source.scouts || []).forEach(function (scout) {
        if (seen[scout.id]) return;
        seen[scout.id] = true;
        result.scouts.push(scout);
        (scout.assets || []).forEach(function (asset) { result.assets.push(asset); });
        (scout.animations || []).forEach(function (animation) { result.scoutAnimations.push(animation); });
        rows.forEach(function (recipe) {
          if (installed[logical] !== true) {
            result.warnings.push("Creator: lottery master not installed; scout " + scout.id + " has no native row");
            return;
          }
          var fields = {};
          Object.keys(recipe.fields || {}).forEach(function (slot) {
            var value = scout[recipe.fields[slot]];
            if (value !== undefined) fields[slot] = value;
          });
          result.native.lottery.push({ root: recipe.root, id: scout.id, donor: scout.donorId, fields: fields });
        });
      });
    });
    return result;
  }

  return { build: build };
})();
