/*
 * Checks the enemy encounters of a creator pack. ForgeEnemyCompiler.validatePack(pack, catalog)
 * returns {valid, errors}: every event's encounters is a list of objects naming an enemy of the
 * catalogue with a level from 1 to 999 and a count from 1 to 10.
 */
var ForgeEnemyCompiler = (function () {
  function integer(value) {
    return typeof value === "number" && Math.floor(value) === value && isFinite(value);
  }

  function validatePack(pack, catalog) {
    var errors = [];
    var enemies = catalog && Array.isArray(catalog.enemies) ? catalog.enemies : [];
    (pack && Array.isArray(pack.events) ? pack.events : []).forEach(function (event, index) {
      if (event === null || typeof event !== "object" || event.encounters === undefined) return;
      var where = "events[" + index + "].encounters";
      if (!Array.isArray(event.encounters)) { errors.push(where + " must be a list"); return; }
      event.encounters.forEach(function (encounter, number) {
        var at = where + "[" + number + "]";
        if (encounter === null || typeof encounter !== "object") { errors.push(at + " must be an object"); return; }
        if (!integer(encounter.enemyId) || enemies.indexOf(encounter.enemyId) < 0)
          errors.push(at + ".enemyId is not in the enemy catalogue");
        if (!integer(encounter.level) || encounter.level < 1 || encounter.level > 999)
          errors.push(at + ".level must be 1 to 999");
        if (!integer(encounter.count) || encounter.count < 1 || encounter.count > 10)
          errors.push(at + ".count must be 1 to 10");
      });
    });
    return { valid: errors.length === 0, errors: errors };
  }

  return { validatePack: validatePack };
})();
