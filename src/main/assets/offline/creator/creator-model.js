/*
 * Shared model of a creator pack. ForgeCreator.validate(pack, catalog, options) checks the shape
 * the app relies on and returns {valid, errors}. Record ids lie in the custom ranges the store
 * knows; every record names a donor, and when the catalogue lists the donors of a section the
 * donor must be one of them.
 */
var ForgeCreator = (function () {
  var SECTIONS = {
    characters: [1600000000, 1600099999],
    titles: [1610000000, 1610099999],
    equipment: [1700000000, 1700099999],
    scouts: [1650000000, 1650099999],
    events: [1660000000, 1660999999],
    items: [1880000000, 1880099999]
  };

  function integer(value) {
    return typeof value === "number" && Math.floor(value) === value && isFinite(value);
  }

  function object(value) {
    return value !== null && typeof value === "object" && !Array.isArray(value);
  }

  function validate(pack, catalog, options) {
    var errors = [];
    var published = !!(options && options.published);
    if (!object(pack)) return { valid: false, errors: ["pack must be an object"] };
    if (!integer(pack.serial) || pack.serial < 1) errors.push("serial must be a positive integer");
    if (typeof pack.minAndroid !== "string" || !/^\d{1,4}\.\d{1,4}\.\d{1,4}$/.test(pack.minAndroid))
      errors.push("minAndroid must be a version x.y.z");
    var ids = {}, keys = {};
    var donors = object(catalog) && object(catalog.donors) ? catalog.donors : {};
    Object.keys(SECTIONS).forEach(function (section) {
      var list = pack[section];
      if (list === undefined) return;
      if (!Array.isArray(list)) { errors.push(section + " must be a list"); return; }
      var range = SECTIONS[section];
      var known = Array.isArray(donors[section]) ? donors[section] : [];
      list.forEach(function (entry, index) {
        var where = section + "[" + index + "]";
        if (!object(entry)) { errors.push(where + " must be an object"); return; }
        if (!integer(entry.id) || entry.id < range[0] || entry.id > range[1])
          errors.push(where + ".id is outside the " + section + " range");
        else if (ids[entry.id]) errors.push(where + ".id repeats " + entry.id);
        else ids[entry.id] = true;
        if (typeof entry.key !== "string" || entry.key.length < 1 || entry.key.length > 120)
          errors.push(where + ".key must be 1 to 120 characters");
        else if (keys[entry.key]) errors.push(where + ".key repeats " + entry.key);
        else keys[entry.key] = true;
        if (!integer(entry.donorId) || entry.donorId < 1) errors.push(where + ".donorId must be a positive integer");
        else if (known.length > 0 && known.indexOf(entry.donorId) < 0)
          errors.push(where + ".donorId " + entry.donorId + " is not a known donor");
        if (!integer(entry.revision) || entry.revision < 1) errors.push(where + ".revision must be a positive integer");
        if (published && entry.draft === true) errors.push(where + " is a draft");
      });
    });
    return { valid: errors.length === 0, errors: errors };
  }

  return { validate: validate, sections: SECTIONS };
})();
