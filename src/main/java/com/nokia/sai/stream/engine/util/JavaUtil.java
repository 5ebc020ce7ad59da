package com.nokia.sai.stream.engine.util;

/**
 * Builds the Java source of generated counter formula classes.
 */
public class JavaUtil {

	/**
	 * Wraps the formula text of a sourceCode in the calculate(List) method of AbsCounterFormula:
	 * the text runs once per record of the list, with _xdr set to that record. The text is
	 * compiled by Javassist, so it uses no generics.
	 */
	public static String getCounterCalcMethod4Java(String sourceCode, String calculateString) {
		StringBuilder sb = new StringBuilder();
		sb.append("public void calculate(List inList) throws AppException {\n");
		sb.append("// ").append(sourceCode).append("\n");
		sb.append("for (int i = 0; i < inList.size(); i++) {\n");
		sb.append("_xdr = (XdrEntity) inList.get(i);\n");
		sb.append(calculateString).append("\n");
		sb.append("}\n");
		sb.append("}");
		return sb.toString();
	}
}
