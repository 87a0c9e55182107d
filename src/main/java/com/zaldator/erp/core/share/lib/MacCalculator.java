/*
 * Evaluates a set of named formulas into string values, using the expression engine inherited from
 * InfixToPostfix. Formula text is kept in mFormulas by code, computed results in mValues, and
 * named SqlTable objects in mSqlTables. recalculateAllFormulas clears old results and then
 * evaluates formulas in dependency order, using parseFormulaVariables to find the codes each
 * formula names. ipDotOperator resolves a reference either to a memory value, computing it on
 * demand in a child calculator, or to a column of a registered table. The ipSquareBrackets methods
 * turn bracket forms into such memory references.
 */
package com.zaldator.erp.core.share.lib;

import com.zaldator.core.share.data.SqlTable;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class MacCalculator extends InfixToPostfix {
  public final static String MEMORY_VARIABLE_IDENTIFIER = "m";
  /**
   * Formula text by code. Hashtable rejects null keys and values, so codes and formulas must be
   * non-null.
   */
  Hashtable<String, String> mFormulas = new Hashtable<String, String>();
  /**
   * Holds computed values and values set directly with setFormulaValue; a code may have a value
   * here without having a formula.
   */
  Hashtable<String, String> mValues = new Hashtable<String, String>();
  Hashtable<String, SqlTable> mSqlTables = new Hashtable<String, SqlTable>();

  public MacCalculator(){
    this.setAcceptNonSingletonStack(false);
  }

  /**
   * Drops the stored value of every code that has a formula, so the next evaluation recomputes it;
   * values for codes with no formula survive.
   */
  public void resetAllFormulas() {
    Set<String> myFCodeSet = mFormulas.keySet();
    Iterator<String> myIterator = myFCodeSet.iterator();
    while (myIterator.hasNext()) {
      String myFCode = myIterator.next();
      if (mValues.containsKey(myFCode))
        mValues.remove(myFCode);
    }
  }

  public void removeAllFormulas() {
    mFormulas.clear();
  }

  private void removeFormula(String inFormulaCode) {
    mFormulas.remove(inFormulaCode);
  }

  private void addFormulas(Map<String, String> inFormulas) {
    mFormulas.putAll(inFormulas);
  }

  public boolean addFormula(String inFormulaCode) {
    // Registers the code with an empty formula text.
    return addFormula(inFormulaCode, new String());
  }


  public boolean addFormula(String inFormulaCode, double inValue) {
    // Stores the number as Java's decimal text, e.g. 2.5 becomes "2.5" and 3 becomes "3.0".
    return addFormula(inFormulaCode, inValue + "");
  }

  public boolean addFormula(String inFormulaCode, String inFormula) {
    // Replaces any existing formula for the code; the result is true in every case.
    if (mFormulas.containsKey(inFormulaCode))
      removeFormula(inFormulaCode);

    mFormulas.put(inFormulaCode, inFormula);

    return true;
  }
  public void addSqlTable(String inTableName, SqlTable inTable){
    // The map is recreated if null, and a table already registered under the same name is
    // replaced.
    if (mSqlTables == null)
      mSqlTables = new Hashtable<String, SqlTable>();

    if (mSqlTables.containsKey(inTableName))
      mSqlTables.remove(inTableName);

    mSqlTables.put(inTableName, inTable);
  }
  public void setFormulaValue(String inFormulaCode, String inValue) {
    mValues.put(inFormulaCode, inValue);
  }

  public String getValue(String inKey) {
    if (mValues.containsKey(inKey)) {
      return mValues.get(inKey);
    } else {
      // A code with no value yields an empty string rather than null.
      return new String();
    }
  }

  private void removeValue(String inFormulaCode) {
    mValues.remove(inFormulaCode);
  }

  private void addValues(Map<String, String> inValues) {
    mValues.putAll(inValues);
  }

  public void recalculateAllFormulas() {
    recalculateAllFormulas(false);
  }
  public void recalculateAllFormulas(boolean processFormula) {
    resetAllFormulas();
    HashSet<String> myToCalculate = new HashSet<String>(mFormulas.keySet());
    // Starting one above the set size lets the first pass run. Each later pass runs only if the
    // previous one removed a code, so formulas that refer to each other in a cycle stop the loop
    // and stay without a value. Example: if A names B and B names nothing, pass one evaluates only
    // B, and pass two evaluates A.
    int myInitSize = myToCalculate.size() + 1;
    while (myToCalculate.size() > 0 && myToCalculate.size() < myInitSize) {
      myInitSize = myToCalculate.size();
      HashSet<String> myRemoveFormulas = new HashSet<String>();
      Iterator<String> myIterToCalc = myToCalculate.iterator();
      while (myIterToCalc.hasNext()) {
        String myFCode = myIterToCalc.next();
        String myFormula = mFormulas.get(myFCode);
        Vector<String> myVariables = parseFormulaVariables(myFormula);
        boolean myRequireCalc = true;
        for (int myIndex = 0; myIndex < myVariables.size(); myIndex ++) {
          // A formula waits while any code it names is still pending; names that have no formula
          // never block it.
          if (myToCalculate.contains(myVariables.get(myIndex))) {
            myRequireCalc = false;
            break;
          }
        }

        if (myRequireCalc) {
          myRemoveFormulas.add(myFCode);
          String myValue;
					// With processFormula set, a formula that names no variables is kept as
					// literal text instead of being evaluated.
					if(processFormula && myVariables.size() == 0)
						myValue = myFormula;
					else
						myValue = evaluateInfixExpression(myFormula);
          // Hashtable.put throws on a null value; in that case the formula text is stored as the
          // value instead.
          try {
            setFormulaValue(myFCode, myValue);
          } catch (Exception inEx) {
            mValues.put(myFCode, myFormula);
          }
        }
      }
      // Codes are removed only after the scan, so the iterator is not disturbed and every formula
      // in one pass sees the same pending set.
      Iterator<String> myIterRemoveFormula = myRemoveFormulas.iterator();
      while (myIterRemoveFormula.hasNext()) {
        myToCalculate.remove(myIterRemoveFormula.next());
      }
    }
  }

  /**
   * Element 1 is the operand and element 2 the qualifier: qualifier m, in any case, means a
   * formula value, and anything else names a table whose row 1 supplies the column named by
   * element 1. Any unresolved case yields the text "NaN".
   */
  protected String ipDotOperator(Vector<String> inEquation) {
    if (inEquation.size() > 2) {
      if (inEquation.elementAt(2).compareToIgnoreCase(MEMORY_VARIABLE_IDENTIFIER) == 0) {
        String myFCode = inEquation.elementAt(1);
        if (mValues.containsKey(myFCode)) {
          return (mValues.get(myFCode));
        } else if (mFormulas.containsKey(myFCode)) {
          // An uncomputed formula is evaluated in a new calculator holding the formulas and values
          // minus this code, so each nested level has one code fewer and chains of references end.
          // The child has no SQL tables registered, and its result is not stored here.
          MacCalculator myCalculator = new MacCalculator();
          myCalculator.addFormulas(mFormulas);
          myCalculator.removeFormula(myFCode);
          myCalculator.addValues(mValues);
          myCalculator.removeValue(myFCode);
          return (myCalculator.evaluateInfixExpression(mFormulas.get(myFCode)));
        }
      } else {
        String myTableName = inEquation.elementAt(2);
        String myColumnName = inEquation.elementAt(1);
        // A table token starting with "[" and a column token ending with "]", e.g. "[T" and "C]",
        // become "T" and "C"; a bracket on only one side is kept.
        if (myTableName.startsWith("[") && myColumnName.endsWith("]")) {
          myTableName = myTableName.substring(1);
          myColumnName = myColumnName.substring(0, myColumnName.length() - 1);
        }
        if (mSqlTables.containsKey(myTableName)) {
          SqlTable mySqlTable = mSqlTables.get(myTableName);
          return mySqlTable.getValueStr(1, myColumnName);
        } else {
          System.out.println("MacCalculator.ipDotOperator(): " + myTableName +" not found!");
        }
      }
    }

    return new String() + Double.NaN;
  }

  /**
   * A token "[X]" is treated as the memory reference X, the same as an equation with element 1 X
   * and qualifier m.
   */
  protected String ipSquareBrackets(String inElement) {
    if (inElement.startsWith("[") && inElement.endsWith("]")) {
      // process as a;
      // <value> = <a>[<value>];
      Vector<String> myEquation = new Vector<String>();
      myEquation.add(".");
      myEquation.add(inElement.substring(1, inElement.length() - 1));
      myEquation.add("m");
      return  ipDotOperator(myEquation);
    } else {
      return (new String() + Double.NaN);
    }
  }

  /**
   * Uses element 2 as the formula code and looks it up as a memory reference.
   */
  protected String ipSquareBrackets(Vector<String> inEquation) {
    if (inEquation.size() > 2) {
      Vector<String> myEquation = new Vector<String>();
      myEquation.add(".");
      myEquation.add(inEquation.elementAt(2));
      myEquation.add("m");
      return  ipDotOperator(myEquation);
    } else {
      return (new String() + Double.NaN);
    }
  }

  /**
   * Collects the codes a formula names by scanning its postfix tokens for three patterns: m
   * followed two tokens later by ".", taking the token between; "[" followed directly by "]",
   * taking the token before "["; and a single bracketed token, taking its inside. The result may
   * hold duplicates and is empty when nothing matches.
   */
  public static Vector<String> parseFormulaVariables(String inEquation) {
    Vector<String> myFormulaVariables = new Vector<String>();

    Vector<String> myPostfix = generatePostfix(inEquation);

    for(int myIndex = 0; myIndex < myPostfix.size(); myIndex += 1){
      String myElement = myPostfix.get(myIndex);
      if (myElement.compareToIgnoreCase("m") == 0
              && myPostfix.size() > myIndex + 2
              && myPostfix.get(myIndex + 2).equals(".")) {
        // m.AbCdEf
        myFormulaVariables.add(myPostfix.get(myIndex + 1));
      } else if (myElement.equals("[")
              && myPostfix.size() > myIndex + 1
              && myPostfix.get(myIndex + 1).equals("]")
              && myIndex > 0
              ) {
        // abc[value]
        // value[abc]
        // assume all element confirmed...
        myFormulaVariables.add(myPostfix.get(myIndex - 1));
      } else if (myElement.startsWith("[")
              && myElement.endsWith("]")
              ) {
        myFormulaVariables.add(myElement.substring(1, myElement.length() - 1));
      }
    }

    return myFormulaVariables;
  }

}
