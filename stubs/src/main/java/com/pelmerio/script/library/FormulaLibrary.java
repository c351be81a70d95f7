// Stand-in for the outside script engine: Rhino's Math object serves the formulas.
package com.pelmerio.script.library;

public class FormulaLibrary {
}
