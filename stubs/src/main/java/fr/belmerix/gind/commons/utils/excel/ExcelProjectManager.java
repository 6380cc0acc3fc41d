// Stand-in for the platform's ExcelProjectManager (common utilities): only used as a parameter type here.
package fr.belmerix.gind.commons.utils.excel;

public class ExcelProjectManager {
}
