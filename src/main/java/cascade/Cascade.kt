package cascade

/** One step of a fullscreen cascade waterfall. */
class CascadeAdUnit(val adUnit: String)

/** A fullscreen cascade: its ad units in the order they are tried. */
class Cascade(val adUnits: List<CascadeAdUnit>)
