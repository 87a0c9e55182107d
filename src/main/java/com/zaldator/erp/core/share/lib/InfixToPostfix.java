package com.zaldator.erp.core.share.lib;

import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.logging.CawLog;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Stack;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts infix formulas to a postfix token list with generatePostfix and evaluates that list on
 * a string stack. Every value is carried as a string. A leading digit marks a number, a '"' or
 * '\'' pair marks a string literal, "{...}" marks a date literal, "~...~" marks a time literal,
 * and "true" or "false" marks a boolean. Subclasses extend it through the ip* hooks and
 * ipCalculateUserDefined.
 */
public class InfixToPostfix {
   /**
    *  default format used to convert dates to strings
    */
   public static String dateFormat = "yyyy/MM/dd HH:mm:ss";
   public static String datePartFormat = "yyyy/MM/dd";
   /**
    * Pattern of the internal date literal produced by ipCalendarToDate, for example "{20240305}".
    */
   public static String udfDatePartFormat = "yyyyMMdd";
   public static String timeFormat = "HH:mm:ss";
   
   /**
    * Twenty-five digit places, of which only the last is mandatory, so zero formats as "0" and no
    * grouping is applied.
    */
   public static final String integerFormat = "########################0";

   /**
    * The separator comes from the default locale. These patterns are applied with
    * applyLocalizedPattern, which reads the same locale's symbols, so the two agree.
    */
   public static final String decimalFormat0 = integerFormat +
      new DecimalFormatSymbols().getDecimalSeparator();

   /**
    * decimalFormatN gives exactly N fixed decimal places, for example decimalFormat2 formats 1.5
    * as "1.50".
    */
   public static final String decimalFormat1 = decimalFormat0 + "0";

   public static final String decimalFormat2 = decimalFormat1 + "0";

   public static final String decimalFormat3 = decimalFormat2 + "0";

   public static final String decimalFormat4 = decimalFormat3 + "0";

   public static final String decimalFormat5 = decimalFormat4 + "0";

   public static final String decimalFormat6 = decimalFormat5 + "0";

   public static final String decimalFormat7 = decimalFormat6 + "0";

   public static final String decimalFormat8 = decimalFormat7 + "0";

   public static final String decimalFormat9 = decimalFormat8 + "0";

   /**
    * Default numeric output pattern: a mandatory integer digit and up to 20 optional decimals, so
    * trailing zeros are not printed.
    */
   public static String decimalFormat = decimalFormat0 + "####################";

   /**
    * Groups of three integer digits joined by the locale grouping separator, used by
    * convertSeparatedString.
    */
   public static final String separatedIntegerFormat =
      "###" + new DecimalFormatSymbols().getGroupingSeparator() +
      "###" + new DecimalFormatSymbols().getGroupingSeparator() +
      "###" + new DecimalFormatSymbols().getGroupingSeparator() +
      "###" + new DecimalFormatSymbols().getGroupingSeparator() +
      "###" + new DecimalFormatSymbols().getGroupingSeparator() +
      "###" + new DecimalFormatSymbols().getGroupingSeparator() +
      "###" + new DecimalFormatSymbols().getGroupingSeparator() +
      "###" + new DecimalFormatSymbols().getGroupingSeparator() +
      "###" + new DecimalFormatSymbols().getGroupingSeparator() + "##0";

   public static String separatedDecimalFormat = separatedIntegerFormat +
      new DecimalFormatSymbols().getDecimalSeparator() + "####################";

   /**
    * Characters that end an operand token in generatePostfix. Letters, digits, quotes, '{', '}',
    * '~', '[' and ']' are absent, so they stay inside an operand.
    */
   public static final String equationSymbol = "`!#$%^&*()+|-=\\:,./<>?";

   /**
    * When true, a formula that leaves more than one value on the stack still returns the topmost
    * value. When false, it returns mNonSingletonStackValue instead.
    */
   private boolean mAcceptNonSingletonStack = true;
   /**
    * Off by default. While it is off, validatePostfixExpression only rejects a null list and skips
    * the subclass hooks.
    */
   private boolean mRequireValidatePostfixExpression = false;
   /**
    * Reference date that empty() treats as a blank date: 1 January 1900, with only year, month and
    * day compared.
    */
   public GregorianCalendar emptyCalendar = new GregorianCalendar();

   /**
    * Returned in place of a result when the stack ends with more than one value and
    * mAcceptNonSingletonStack is false.
    */
   private String mNonSingletonStackValue = "NaN";

   public InfixToPostfix() {
      // MONTH is zero-based, so 0 is January.
      emptyCalendar.set(Calendar.YEAR, 1900);
      emptyCalendar.set(Calendar.MONTH, Calendar.JANUARY);
      emptyCalendar.set(Calendar.DATE, 1);
      emptyCalendar.clear(Calendar.HOUR);
      emptyCalendar.clear(Calendar.MINUTE);
      emptyCalendar.clear(Calendar.SECOND);
      emptyCalendar.clear(Calendar.MILLISECOND);
      mRequireValidatePostfixExpression = false;
   }

   public boolean isRequireValidatePostfixExpression(){
      return mRequireValidatePostfixExpression;
   }
   
   public void setRequireValidatePostfixExpression(boolean inIsRequireValidate) {
      mRequireValidatePostfixExpression = inIsRequireValidate;
   }

   public void setAcceptNonSingletonStack(boolean inAcceptNonSingletonStack) {
      mAcceptNonSingletonStack = inAcceptNonSingletonStack;
   }

   public boolean isAcceptNonSingletonStack() {
      return mAcceptNonSingletonStack;
   }

   public void setNonSingletonStackValue(String inNonSingletonStackValue) {
      mNonSingletonStackValue = inNonSingletonStackValue;
   }

   public String getNonSingletonStackValue() {
      return mNonSingletonStackValue;
   }

   /**
    * Shunting-yard conversion. Binary operators of equal precedence pop each other, so they are
    * left-associative. Unary minus and '!' only pop strictly higher operators, so a repeat of
    * either cancels. A function call is pushed as its name plus '(', for example "sum(", and
    * emitted after its arguments. Exceptions are logged and the tokens gathered so far are
    * returned, so a malformed formula yields a truncated list rather than an error.
    */
   public static Vector<String> generatePostfix(
      String inInfix)
   {

      // local variable
      Vector<String> outPostfix = new Vector<String>();
      // Operator stack; it is seeded with "(" so that the appended ')' flushes every remaining
      // operator at the end.
      Stack<String> operator = new Stack<String>();
      String operand = new String();
      String thisOperator;
      // Working copy that gets the closing ')' appended; inInfix itself is not modified.
      String myInfix = new String(inInfix);
      char  c;

      /**
       * open a single brace on the stack to contain the whole expression; this
       * will automatically close the expression and push any remaining
       * operators through
       */
      try
      {

         // initialise variables

         operator.push("(");

         // append closing single brace to infix expression
         myInfix = myInfix + ')';

         // cycle round infix expression
         for (int myInfixIndex = 0; myInfixIndex < myInfix.length();
            myInfixIndex++)
         {

            // get character
            c = myInfix.charAt(myInfixIndex);

            // is it an escape character?
            if (c == '\\')
            {

               // get next character
               myInfixIndex++;
               // A trailing backslash consumes the appended ')', so the outer "(" is never closed.
               c = myInfix.charAt(myInfixIndex);

               // what escape character is it?
               switch (c)
               {

                  // new line
                  case 'n' :
                     operand = operand + '\n';
                     break;

                  // carriage return
                  case 'r' :
                     operand = operand + '\r';
                     break;

                  // horizontal tab
                  case 't' :
                     operand = operand + '\t';
                     break;

                  // question mark
                  case '?' :
                     operand = operand + '?';
                     break;

                  // backslash
                  case '\\' :
                     operand = operand + '\\';
                     break;

                  // single quote
                  case '\'' :
                     operand = operand + '\'';
                     break;

                  // double quote
                  case '"' :
                  default  :
                     operand = operand + c;
                     break;

               } // eo switch (c)

            } // eo if (c == '\\')

            // is this element in a string?
            else
            if (operand.length() > 0 &&
               (operand.charAt(0) == '"' ||
                  operand.charAt(0) == '\'' ||
                  operand.charAt(0) == '~'))
            {
               operand = operand + c;

               // The literal is emitted with both delimiters, for example "'a+b'" stays one token.
               if (c == operand.charAt(0))
               {
                  outPostfix.add(operand);
                  operand = new String();
               }
            } // eo if (operand.length() > 0 && (operand.charAt(0) == '"' ...

            // is it an element of date?
            else
            if (operand.length() > 0 &&
               operand.charAt(0) == '{')
            {
               operand = operand + c;

               if (c == '}')
               {
                  outPostfix.add(operand);
                  operand = new String();
               }
            } // eo if (operand.length() > 0 && operand.charAt(0) == '{'))

            // skip spaces
            else if (c == ' ') { }

            // is this element an operand (or the exponent sign of a number)?
            else
            if (equationSymbol.indexOf(c) == -1 ||
              (c == '-' && operand.length() > 0 &&
                 Character.isDigit(operand.charAt(0)) &&
                 operand.charAt(operand.length() - 1) == 'E'))
            {

               operand = operand + c;

            } // eo if (equationSymbol.indexOf(c) == -1 || ...

            // is it a special extended operator made from two symbols?
            else
            if (((c == '=' || c == '!' || c == '>' || c == '<') &&
                  myInfix.charAt(myInfixIndex + 1) == '=') ||
                (c == '<' && myInfix.charAt(myInfixIndex + 1) == '>') ||
                (c == '&' && myInfix.charAt(myInfixIndex + 1) == '&') ||
                (c == '|' && myInfix.charAt(myInfixIndex + 1) == '|'))
            {

               // output the completed operand 
               if (operand.length() > 0)
               {
                  outPostfix.add(operand);
                  operand = new String();
               }

               // create operator string
               thisOperator = new String() + c +
                  myInfix.charAt(++myInfixIndex);

               // output operators on the stack with higher precedence
               while (!operator.empty() &&
                  precedence(operator.peek(), thisOperator) >= 0)
               {
                  outPostfix.add(operator.pop());
               }

               // place current operator on the stack
               operator.push(thisOperator);

            } // eo else if(((c == '=' || c == '!' || c == '>' || c == '<') && ...

            // is it an unary minus?
            else
            if (c == '-' && operand.length() == 0 &&
               !")}~".contains(String.valueOf(previousInfixCharacter(myInfix,
                  myInfixIndex))))
            {

               // pop all higher ranking operators
               while (!operator.empty() &&
                  precedence(operator.peek(), "-ve") > 0)
               {
                  outPostfix.add(operator.pop());
               }

               // a double negation cancels out
               if (!operator.empty() &&
                  operator.peek().compareTo("-ve") == 0)
               {
                  operator.pop();
               }

               // no - simply place the current operator on stack
               else operator.push("-ve");

            } // eo if (c == '-' && operand.length() == 0 && ...

            // what operator is it?
            else
            {

               // what operator is it?
               switch (c)
               {

                  // NOT
                  case '!' :

                     // output the completed operand
                     if (operand.length() > 0)
                     {
                        outPostfix.add(operand);
                        operand = new String();
                     }

                     // output operators on the stack
                     while (!operator.empty() && precedence(
                        operator.peek(), "!") > 0)
                     {
                        outPostfix.add(operator.pop());
                     }

                     // a double NOT cancels out
                     if (!operator.empty() &&
                         operator.peek().compareTo("!") == 0)
                     {
                        operator.pop();
                     }

                     // no -- simply place the current operator on stack
                     else
                     {
                        operator.push("!");
                     }

                     break;

                  // start block bracket....containing new expression
                  case '(' :

                     // is this a function or array brace?
                     if (operand.length() > 0)
                     {
                        operator.push(operand+'(');
                        operand = new String();
                     }

                     // no...place the current operator on stack
                     else operator.push("(");

                     break;

                  // end block bracket....containing new expression
                  case ')' :
                     String op;

                     // is this an empty block brace?
                     if ( operand.length() == 0 &&
                        (op = operator.peek()).charAt(
                           op.length() - 1) == '(')
                     {
                        // remove it from the stack
                        operator.pop();

                        // is the block brace part of a function?
                        if (op.length() > 1)
                        {

                           // is this a single-element array or function?
                           if (previousInfixCharacter(myInfix, myInfixIndex)
                              == '(')
                           {
                              outPostfix.add(op+')');
                           }

                           else outPostfix.add(op);

                        } // eo if (op.length() > 1)

                     } // eo if (operand.length() == 0 && ...

                     // operand still exists
                     else
                     {

                        // output the completed operand 
                        if (operand.length() > 0)
                        {
                           outPostfix.add(operand);
                           operand = new String();
                        }

                        // pop stack until block bracket is found
                        for (op = operator.pop();
                           op.charAt(op.length() - 1) != '('; )
                        {
                           outPostfix.add(op);
                           op = operator.pop();
                        }

                        // A plain grouping "(" has length 1 and produces no output.
                        if (op.length() > 1) outPostfix.add(op);

                     }// eo else

                     break;

                  // elements of a date
                  case '.':

                     // check if it is a float point without a leading zero
                     if (operand.length() == 0 &&
                        Character.isDigit(myInfix.charAt(myInfixIndex + 1)))
                     {
                        operand = "0.";
                     }

                     // check if it is a float point
                     else if (operand.length() > 0 &&
                        Character.isDigit(operand.charAt(0)))
                     {
                        operand = operand + '.';
                     }

                     // otherwise element of a date
                     else
                     {
                        // output the completed operand 
                        if (operand.length() > 0)
                        {
                           outPostfix.add(operand);
                           operand = new String();
                        }

                        // output operators on the stack with higher precedence
                        while (!operator.empty() &&
                           precedence(operator.peek(), ".") > 0)
                        {
                           outPostfix.add(operator.pop());
                        }

                        // place current operator on the stack
                        operator.push(".");

                     } // eo else

                     break;

                  // all other binary operators
                  default  :

                     // output the completed operand 
                     if (operand.length() > 0)
                     {
                        outPostfix.add(operand);
                        operand = new String();
                     }

                     // create operator string
                     thisOperator = new String() + c;
                     
                     // output operators on the stack with higher precedence
                     while (!operator.empty() &&
                        precedence(operator.peek(), thisOperator) >= 0)
                     {
                        outPostfix.add(operator.pop());
                     }

                     // place current operator on the stack
                     operator.push(thisOperator);

                     break;

               } // eo switch (c)

            } // eo else

         } // eo for (int myIndex = 0; myInfixIndex < myInfix.length(); ...
      }
      catch (Exception inEx)
      {
         CawLog.logException(inEx);
      }

      return (outPostfix);

   } // eo Vector generatePostfix(String)

   // returns the first non-space character before the current charAt(inIndex)
   private static char previousInfixCharacter(String inString,
        int inIndex)
   {
      for (int i = inIndex - 1; i >= 0; i--)
         if (inString.charAt(i) != ' ' && inString.charAt(i) != '\t')
         {
            return (inString.charAt(i));
         }

      return (' ');

   } // eo char previousInfixCharacter(String, int)

   // returns precedence of two operators
   private static int precedence(String inOp1, String inOp2)
   {

      // Identical strings give 0 even when precedenceLevel would give 0 for both. The explicit
      // check keeps "-ve" against "-ve" from popping.
      if (inOp1.compareTo(inOp2) == 0)
      {

         return (0);

      } // eo if (inOp1.compareTo(inOp2) == 0)

      else
      {

         return (precedenceLevel(inOp1) - precedenceLevel(inOp2));

      } // eo else

   } // eo int precedence(String, String)

   // returns the precedence level of an operator
   private static int precedenceLevel(String inOp)
   {

      char operator = inOp.charAt(0);

      // what is the operator?
      if (inOp.length() == 1)
      {

         // operator symbol
         switch (operator)
         {

            case '.' :
               // '.' binds tighter than everything, so "a.b+c" groups as "(a.b)+c".
               return (999999);

            // [ ]  - array brackets
            case '[' :
            case ']' :
               return (888888);

            // ( ) - block brackets
            case '(' :
            case ')' :
               return (100);

            // logical ! (NOT)
            case '!' :
               // Same level as "-ve": both unary operators bind tighter than '*' at 13000.
               return (15000);

            // binary arithmetic plus and subtract
            case '+' :
            case '-' :
               return (12000);

            // mod (%), multiply and divide
            case '%' :
            case '*' :
            case '/' :
               return (13000);

            // less than and greater than
            case '<' :
            case '>' :
               return (10000);

            // not equal (#) and contained in ($)
            case '#' :
            case '$' :
               return (9000);

            // ? and : (inline IF)
            case '?' :
            case ':' :
               // '?' and ':' share a level, so "c ? a : b" emits "c a ? b :". The ':' step on the
               // value stack then finds the '?' marker between the branches.
               return (3000);

            // list separator
            case ',' :
               // Argument separator. It has the lowest real precedence, so each argument is fully
               // emitted before the comma token.
               return (1000);

            // logical and bitwise AND
            case '&' :
               return (8000);

            // bitwise Exclusive OR
            case '^' :
               return (7000);

            // logical and bitwise OR
            case '|' :
               return (6000);

         } // eo switch (operator)

      } // eo if (inOp.length() == 1)

      // more than one character to the operator
      else
      {

         // operator symbol
         if (inOp.compareTo("<=") == 0 ||
            inOp.compareTo(">=") == 0)
         {
            // Two-character comparisons share the levels of their one-character forms: <= and >=
            // sit with < and >, while ==, != and <> sit with '#'.
            return (10000);
         }

         else if (inOp.compareTo("==") == 0 ||
            inOp.compareTo("!=") == 0 ||
            inOp.compareTo("<>") == 0)
         {
            return (9000);
         }

         else if (inOp.compareTo("||") == 0)
         {
            // || (4000) binds looser than && (5000), and both bind looser than the bitwise |
            // (6000) and & (8000).
            return (4000);
         }

         else if (inOp.compareTo("&&") == 0)
         {
            return (5000);
         }

         else if (inOp.compareTo("-ve") == 0)
         {
            return (15000);
         }

         else if (inOp.compareTo(">>") == 0 ||
             inOp.compareTo("<<") == 0)
         {
            return (11000);
         }

      } // eo else

      // if no precedent is detected, then return zero 
      return (0);

   } // eo int precedenceLevel(String)

   /**
    * Same as evaluatePostfixExpression(String): the infix text is converted first.
    */
   public String evaluateInfixExpression(String inInfix) {
      return evaluatePostfixExpression(inInfix);
   }

   /**
    * Converts then evaluates. A NumberFormatException gives an empty string. Other exceptions are
    * caught inside the Vector overload, which also returns an empty string.
    */
   public String evaluatePostfixExpression(
      String inInfix)
   {
      try{
         return evaluatePostfixExpression(generatePostfix(inInfix));
      }//eo try
      //-------------------------------------------------------------
      // Catch Exceptions
      //-------------------------------------------------------------
      catch (NumberFormatException inEx) {
         return (new String());
      }//eo catch

   } // eo public String evaluatePostfixExpression(String)
   
   /**
    * Order matters for subclasses: b_validatePostfixExpression sees the whole list first, then
    * each token goes through validatePostfixPart, then a_validatePostfixExpression runs. A null
    * list is rejected even when validation is switched off.
    */
   private boolean validatePostfixExpression(Vector<String> inPostfix){
      if (inPostfix==null)
         return false;
      if (!isRequireValidatePostfixExpression())
         return true;
      if (!b_validatePostfixExpression(inPostfix))
         return false;
      for (int myIndex = 0; myIndex < inPostfix.size(); myIndex++) {
         if (!validatePostfixPart(inPostfix.get(myIndex))){
            return false;
         }//eo if
      }//eo for int
      
      if (!a_validatePostfixExpression(inPostfix)) {
         return false;
      }//eo if
      return true;
   }
   
   /**
    * Per-token hook. The base version rejects only null tokens.
    */
   protected boolean validatePostfixPart(String inPart) {
      if (inPart==null)
         return false;

      return true;
   }
   
   protected boolean b_validatePostfixExpression(Vector<String> inPostfix) {
      return true;
   }
   
   protected boolean a_validatePostfixExpression(Vector<String> inPostfix) {
      return true;
   }

   /**
    * Element-of result for "a.b": index 2 is the left operand and index 1 the right, giving the
    * quoted concatenation of left, operator and right.
    */
   protected String ipDotOperator(Vector<String> inEquation) {
         // prepare the result string
         return ("\'" + inEquation.elementAt(2) +
            inEquation.elementAt(0) + inEquation.elementAt(1) + "\'");
   }
   
   /**
    * Called from ipCalculate for a ']' token. It joins the elements in the order index 1, 2, then
    * 0 inside single quotes.
    */
   protected String ipSquareBrackets(Vector<String> inEquation){
         // prepare the result string
         return ("\'" + inEquation.elementAt(1) +
            inEquation.elementAt(2) + inEquation.elementAt(0) + "\'");
   }
   
   /**
    * Hook for a whole "[...]" token met during evaluation. The base version pushes it unchanged.
    */
   protected String ipSquareBrackets(String inElement){
      return inElement;
   }

   /**
    * Stack evaluation. For a binary operator the first pop is the right operand, so every equation
    * vector holds the operator at index 0, the right operand at 1 and the left at 2. For a call,
    * index 1 is the last argument and the highest index is the first. Any exception, such as
    * popping an empty stack for a missing operand, is printed and gives an empty string.
    */
   public String evaluatePostfixExpression(
      Vector<String> inPostfix)
   {
      // Stack to hold local result while calculation
      try{
         if (!validatePostfixExpression(inPostfix))
            return (new String());
         Stack<String> thisResult = new Stack<String>();

         // Pop the string and process progressively
         String thisElement;

         for (int inPostfixIndex = 0; inPostfixIndex < inPostfix.size();
            inPostfixIndex++)
         {

            // get element and check its first character
            thisElement = inPostfix.elementAt(inPostfixIndex);

            // operand isn't an operator
            if (Character.isDigit(thisElement.charAt(0)))
            {
               thisResult.push(thisElement);
            } // eo if (Character.isDigit(thisElement.charAt(0)))

            // is it a function or an array?
            else
            if (thisElement.length() > 2 &&
               thisElement.charAt(thisElement.length()-2) == '(' &&
               thisElement.charAt(thisElement.length()-1) == ')')
            {
               Vector<String> equation = new Vector<String>();
               equation.add(thisElement);
               thisResult.push(ipCalculate(equation));
            }

            else
            // is it a function
            if (thisElement.charAt(thisElement.length() - 1) == '(')
            {
               Vector<String> equation = new Vector<String>();
               equation.add(thisElement+')');

               // add elements to equation string for function calculation
               while (",".equals(thisResult.peek()))
               {
                  thisResult.pop();
                  equation.add(thisResult.pop());
               }

               // The first argument has no comma above it and is taken last, so it ends up at the
               // highest index.
               equation.add(thisResult.pop());
               thisResult.push(ipCalculate(equation));
            } // eo else if (character == '(')

            // is it a array brackets?
            else
            if (thisElement.startsWith("[") && thisElement.endsWith("]"))
            {
               thisResult.push(ipSquareBrackets(thisElement));
            } // eo else if (thisElement.startsWith("[") ...

            // look for inline IF (? :)
            else
            if (":".equals(thisElement))
            {
                 Vector<String> equation1 = new Vector<String>();
                 equation1.add("?:");

                 // add parameters
                 equation1.add(thisResult.pop());
                 thisResult.pop();
                 equation1.add(thisResult.pop());
                 equation1.add(thisResult.pop());

                 thisResult.push(ipCalculate(equation1));
            }

            // look for unary negative
            else
            if ("-ve".equals(thisElement))
            {
                 // can only have results
                 thisResult.push(convertString(-getDblVal(thisResult.pop())));
            }

            // look for NOT operator
            else
            if ("!".equals(thisElement))
            {
               // Only "true", in any case, becomes false; every other value, including numbers,
               // becomes "true".
               if ("true".compareToIgnoreCase(
                  thisResult.pop()) == 0)
               {
                  thisResult.push("false");
               }

               else thisResult.push("true");

            }
            else
            // calculate
            if ((thisElement.length() == 1
              && ",?".indexOf(thisElement.charAt(0)) == -1
              && equationSymbol.indexOf(thisElement.charAt(0))  != -1)
              || (thisElement.length() == 2
              && (">=".equals(thisElement)
                  || "<=".equals(thisElement)
                  || "||".equals(thisElement)
                  || "<<".equals(thisElement)
                  || ">>".equals(thisElement)
                  || "&&".equals(thisElement)
                  || "!=".equals(thisElement)
                  || "<>".equals(thisElement)
                  || "==".equals(thisElement))))
            {

                 Vector<String> equation = new Vector<String>();
                 equation.add(thisElement);

                 // add parameters
                 equation.add(thisResult.pop());
                 equation.add(thisResult.pop());

                 thisResult.push(ipCalculate(equation));

            }
            else {
               // Identifiers, literals and markers are pushed unchanged. handleMissingResult then
               // lets a subclass inspect or replace the top of the stack.
               thisResult.push(thisElement);
               handleMissingResult(thisResult);
            }
         } // eo for (int inPostfixIndex=0; ...

         // only one operation remaining; do we allow non-singleton stack?
         if (thisResult.size() > 1)
         {
            // warning
            System.out.println(
               "InfixToPostfix.evaluatePostfixExpression(): " +
                  "Formula has problem! Please check!!!");
            for (int myIndex = 0;
               myIndex < inPostfix.size(); myIndex++){
               System.out.print((myIndex == 0 ? "" : ", ") +
                  inPostfix.get(myIndex));
            }
            System.out.println();

            // return error message
            if (!isAcceptNonSingletonStack())
            {
               return (getNonSingletonStackValue());
            }

         } // eo if (thisResult.size() > 1)

         // get final result
         return (thisResult.pop());
      }

      // ------------------------------------------------------
      // Catch exceptions;
      // parse errors will return empty result
      // ------------------------------------------------------
      catch (Exception inEx)
      {
         System.out.println("InfixToPostfix.evaluatePostfixExpression()");
         if (inPostfix != null) {
            System.out.println("inPostfix.size() = " + inPostfix.size());
            for (int i=0; i<inPostfix.size(); i++) {
               System.out.print(inPostfix.elementAt(i) + "\t");
            }
            System.out.println();
         }
         else {
            System.out.println("inPostfix is null!");
         }
         inEx.printStackTrace();
         return (new String());
      }

   } // eo public String evaluatePostfixExpression(Vector)

   /**
    * Dispatches first on the length of the token, then on its text. Names of functions are
    * compared ignoring case. Anything unrecognised goes to ipCalculateUserDefined. A
    * NumberFormatException anywhere gives an empty string. Other exceptions reach the caller's
    * catch.
    */
   protected final String ipCalculate(Vector<String> inEquation) {
      String returnValue = new String();
      try {
         String thisElement = inEquation.elementAt(0);

         // decide function or operator
         switch (thisElement.length())
         {
            // 1-character operators: Arithmetic calculations
            case 1:
            {
               switch (thisElement.charAt(0))
               {
                  // Not equal (#)
                  case '#' :
                  {
                     return (ipUnequal(inEquation.elementAt(2),
                        inEquation.elementAt(1)));

                  } // eo case '#'

                  // Contained in ($)
                  case '$' :
                  {
                     // '$' is "contained in": the delimiters are removed from both sides and the
                     // left text is searched in the right. For example, 'ab' $ 'xabc' is true.
                     // Either side of length 2 or less, such as an empty literal, gives false.
                     String lOperand =
                        inEquation.elementAt(2);

                     String rOperand =
                        inEquation.elementAt(1);

                     if (lOperand.length() > 2 && rOperand.length() > 2 &&
                        rOperand.substring(1, rOperand.length() - 1).indexOf(
                           lOperand.substring(1, lOperand.length() - 1)) >= 0)
                     {
                        returnValue = "true";
                     }

                     else returnValue = "false";

                     return (returnValue);

                  } // eo case '$'

                  // Multiplication
                  case '*' :
                  {
                     String lOperand =
                        inEquation.elementAt(2);

                     String rOperand =
                        inEquation.elementAt(1);

                     // The symbolic values NaN, Infinity and -Infinity are matched by their
                     // Double.toString text before any numeric parsing. The sign of an infinite
                     // product is taken from a leading '-' on the other operand.
                     if (lOperand.equals(new String() + Double.NaN) ||
                        rOperand.equals(new String() + Double.NaN))
                     {
                        returnValue = new String() + Double.NaN;
                     }

                     else if (lOperand.equals(new String() + Double.POSITIVE_INFINITY))
                     {
                        if (rOperand.equals(new String() + Double.NEGATIVE_INFINITY) ||
                           rOperand.charAt(0) == '-')
                        {
                           returnValue = new String() + Double.NEGATIVE_INFINITY;
                        }

                        else returnValue = new String() + Double.POSITIVE_INFINITY;

                     }

                     else if (rOperand.equals(new String() + Double.POSITIVE_INFINITY))
                     {
                        if (lOperand.equals(new String() + Double.NEGATIVE_INFINITY) ||
                           lOperand.charAt(0) == '-')
                        {
                           returnValue = new String() + Double.NEGATIVE_INFINITY;
                        }

                        else returnValue = new String() + Double.POSITIVE_INFINITY;

                     }

                     else if (lOperand.equals(new String() + Double.NEGATIVE_INFINITY))
                     {
                        if (rOperand.equals(new String() + Double.NEGATIVE_INFINITY) ||
                           rOperand.charAt(0) == '-')
                        {
                           returnValue = new String() + Double.POSITIVE_INFINITY;
                        }

                        else returnValue = new String() + Double.NEGATIVE_INFINITY;

                     }

                     else if (rOperand.equals(new String() + Double.NEGATIVE_INFINITY))
                     {
                        if (lOperand.charAt(0) == '-')
                        {
                           returnValue = new String() + Double.POSITIVE_INFINITY;
                        }

                        else returnValue = new String() + Double.NEGATIVE_INFINITY;

                     }

                     else if (getDblVal(lOperand) != 0 && getDblVal(rOperand) != 0)
                     {
                    	 returnValue = calcMultiplyValue(lOperand,rOperand);
                     }

                     else returnValue = "0";

                     return (returnValue);

                  } // eo case '*'

                  // Division
                  case '/' :
                  {
                     String lOperand =
                        inEquation.elementAt(2);

                     String rOperand =
                        inEquation.elementAt(1);

                     if (lOperand.equals(new String() + Double.NaN) ||
                        rOperand.equals(new String() + Double.NaN))
                     {
                        returnValue = new String() + Double.NaN;
                     }

                     else if (!(rOperand.equals(new String() + Double.POSITIVE_INFINITY) ||
                        rOperand.equals(new String() + Double.NEGATIVE_INFINITY)))
                     {
                        if (lOperand.equals(new String() + Double.POSITIVE_INFINITY))
                        {
                           if (rOperand.charAt(0) == '-')
                           {
                              returnValue = new String() + Double.NEGATIVE_INFINITY;
                           }

                           else returnValue = new String() + Double.POSITIVE_INFINITY;

                        }

                        else if (lOperand.equals(new String() + Double.NEGATIVE_INFINITY))
                        {
                           if (rOperand.charAt(0) == '-')
                           {
                              returnValue = new String() + Double.POSITIVE_INFINITY;
                           }

                           else returnValue = new String() + Double.NEGATIVE_INFINITY;

                        }

                        else
                        {
                           // get double value for calculation
                           double myValue1 =
                              getDblVal(inEquation.elementAt(1));
                           double myValue2 =
                              getDblVal(inEquation.elementAt(2));

                           // division by zero gives infinity or NaN
                           if (myValue1 == 0)
                           {
                              if (myValue2 < 0)
                              {
                                 returnValue = new String() + Double.NEGATIVE_INFINITY;
                              }

                              else if (myValue2 == 0)
                              {
                                 returnValue = new String() + Double.NaN;
                              }

                              else returnValue = new String() + Double.POSITIVE_INFINITY;

                           } // eo if (myValue1 == 0)

                           // dividend is zero: result is zero
                           else if (myValue2 == 0)
                           {
                              returnValue = "0";
                           }

                           else
                           {
                              // The quotient is kept to 2 decimals rounded away from zero, so 1/3
                              // gives "0.34" and 10/4 gives "2.50".
                              returnValue = calcDivideValue(myValue2,myValue1);
                           }

                        }

                     }// eo if (rOperand.equals(new String() + Double.POSITIVE_INFINITY) ||

                     else if (lOperand.equals(new String() + Double.POSITIVE_INFINITY) ||
                        lOperand.equals(new String() + Double.NEGATIVE_INFINITY))
                     {
                        returnValue = new String() + Double.NaN;
                     }

                     else returnValue = "0";

                     return (returnValue);

                  } // eo case '/'

                  // Mod
                  case '%' :
                  {
                     // Double remainder with Java's sign rule, so -7 % 3 gives -1. The result is
                     // formatted with decimalFormat.
                     returnValue = convertString(getDblVal(inEquation.elementAt(2)) %
                        getDblVal(inEquation.elementAt(1)));

                     return (returnValue);

                  } // eo case '%'

                  // array brackets; falls through to the addition below
                  case ']' :
                  {
                     // This case has no return and continues into '+', where returnValue is
                     // assigned again.
                     returnValue = ipSquareBrackets(inEquation);
                  }// eo case ']'

                  // Addition and string concatenation
                  case '+' :
                  {
                     // '+' picks its meaning from the operands in this order: NaN wins, then
                     // either infinity, then a string literal on the left, then a string literal
                     // on the right, then a date on the left, then a BigDecimal sum.
                     String lOperand = inEquation.elementAt(2);
                     String rOperand = inEquation.elementAt(1);

                     // check for Not a Number symbolic result
                     if (lOperand.equals(new String() + Double.NaN) ||
                        rOperand.equals(new String() + Double.NaN))
                     {
                        returnValue = new String() + Double.NaN;
                     }

                     // check for +Infinity
                     else if (lOperand.equals(new String() + Double.POSITIVE_INFINITY) ||
                        rOperand.equals(new String() + Double.POSITIVE_INFINITY))
                     {
                        returnValue = new String() + Double.POSITIVE_INFINITY;
                     }

                     // check for -Infinity
                     else if (lOperand.equals(new String() + Double.NEGATIVE_INFINITY) ||
                        rOperand.equals(new String() + Double.NEGATIVE_INFINITY))
                     {
                        returnValue = new String() + Double.NEGATIVE_INFINITY;
                     }

                     // is left side a string literal?
                     else if (lOperand.length() >= 2 &&
                        (lOperand.charAt(0) == '\"' || lOperand.charAt(0) == '\''))
                     {

                        // remove delimiter and source delimiter
                        if (rOperand.length()>=2 &&
                           (rOperand.charAt(0)=='\"' ||
                            rOperand.charAt(0)=='\'' ||
                            rOperand.charAt(0)=='~' ||
                            rOperand.charAt(0)=='{'))
                           rOperand = rOperand.substring(1,rOperand.length() - 1);

                        returnValue = "\""+lOperand.substring(1, lOperand.length() - 1)+
                                          rOperand + "\"";

                     }
                     // is right side a string
                     else if (rOperand.length() >= 2 &&
                        (rOperand.charAt(0) == '\"' || rOperand.charAt(0) == '\''))
                     {
                        // remove delimiter and source delimiter
                        returnValue = "\"" + lOperand +
                           rOperand.substring(1,rOperand.length() - 1) + "\"";
                     }

                     // is left side a date literal?
                     else if (lOperand.length() >= 2 &&
                        lOperand.charAt(0) == '{')
                     {
                        // extract date literal
                        lOperand= lOperand.substring(1,lOperand.length()-1);
                        // add integer to date
                        GregorianCalendar thisCalendar = new GregorianCalendar();
                        // A date plus a number moves it by whole days, truncated by getIntVal, so
                        // {d} + 1.9 adds one day. The result is an internal "{yyyyMMdd}" literal
                        // with no time.
                        thisCalendar.setTime(getDate(lOperand));
                        thisCalendar.add(GregorianCalendar.DAY_OF_MONTH,
                            getIntVal(rOperand));
                        // return new date
                        returnValue = ipCalendarToDate(thisCalendar);
                     }

                     // numeric addition
                     else
                     {
                        // Exact decimal sum of the two strings. A non-numeric operand, such as an
                        // unresolved identifier, throws NumberFormatException and yields an empty
                        // string.
                        returnValue = calcAddValue(lOperand,rOperand);
                     }

                     return (returnValue);

                  } // eo case '+'

                  // Subtract
                  case '-' :
                  {
                     String lOperand = inEquation.elementAt(2),
                        rOperand = inEquation.elementAt(1);

                     // check for Not a Number symbolic result
                     if (lOperand.equals(new String() + Double.NaN) ||
                        rOperand.equals(new String() + Double.NaN))
                     {
                        returnValue = new String() + Double.NaN;
                     }

                     // check for +Infinity
                     else if (lOperand.equals(new String() + Double.POSITIVE_INFINITY) ||
                        rOperand.equals(new String() + Double.NEGATIVE_INFINITY))
                     {
                        returnValue = new String() + Double.POSITIVE_INFINITY;
                     }

                     // check for -Infinity
                     else if (lOperand.equals(new String() + Double.NEGATIVE_INFINITY) ||
                        rOperand.equals(new String() + Double.POSITIVE_INFINITY))
                     {
                        returnValue = new String() + Double.NEGATIVE_INFINITY;
                     }

                     // is left side a date literal?
                     else if (lOperand.charAt(0) == '{')
                     {
                        // extract date literal
                        lOperand = lOperand.substring(1, lOperand.length() - 1);

                        // get left side date
                        GregorianCalendar lCalendar = new GregorianCalendar();
                        lCalendar.setTime(getDate(lOperand));

                        // is right side also a date?
                        if (rOperand.charAt(0) == '{')
                        {
                           // extract date literal
                           rOperand = rOperand.substring(1, rOperand.length() - 1);

                           // get date difference
                           GregorianCalendar rCalendar = new GregorianCalendar();
                           rCalendar.setTime(getDate(rOperand));

                           // return date difference in days
                              returnValue = convertString(ipDateDifference(
                                 lCalendar, rCalendar));

                           return (returnValue);

                        }

                        // subtract integer from date
                        lCalendar.add(GregorianCalendar.DAY_OF_MONTH,
                           -getIntVal(rOperand));

                        // return new date
                           returnValue = ipCalendarToDate(lCalendar);

                        return (returnValue);

                     }

                     // numeric subtraction
                     else
                     {
                        returnValue = calcSubtractValue(lOperand,rOperand);
                     }

                     return (returnValue);

                  } // eo case '-'

                  // Elements of date (Experimental)
                  case '.' :
                  {
                     return (ipDotOperator(inEquation));

                  } // eo case '.'

                  // less than
                  case '<' :
                  {
                     // String comparisons strip delimiters from whichever side has them and use
                     // String.compareTo, which is case-sensitive and UTF-16 ordered. A string
                     // literal on either side forces string comparison, so '10' < 9 compares "10"
                     // with "9" and is true.
                     String lOperand = inEquation.elementAt(2),
                        rOperand = inEquation.elementAt(1);

                     // check for string literal
                     if (lOperand.charAt(0) == '"' || lOperand.charAt(0) == '\'')
                     {
                        // if right side is also a string literal
                        if (rOperand.charAt(0) == '"' || rOperand.charAt(0) == '\'')
                        {
                           // compare string literals
                           returnValue = (lOperand.substring(1,
                              lOperand.length() - 1).compareTo(
                              rOperand.substring(1, rOperand.length() - 1)) < 0) ?
                              "true" : "false";

                        }

                        else
                        {
                           // compare string literals
                           returnValue = (lOperand.substring(1,
                              lOperand.length() - 1).compareTo(rOperand) < 0) ?
                              "true" : "false";
                        }

                        return (returnValue);

                     } // eo if (lOperand.charAt(0) == '"' || ...

                     // check for right string literal
                     else if (rOperand.charAt(0) == '"' || rOperand.charAt(0) == '\'')
                     {
                        // compare string literals
                        returnValue = (lOperand.compareTo(rOperand.substring(1,
                           rOperand.length() - 1)) < 0) ? "true" : "false";

                        return (returnValue);
                     }

                     // left side is date literal
                     else if (lOperand.charAt(0) == '{')
                     {
                        // extract left side date
                        lOperand = lOperand.substring(1, lOperand.length() - 1);

                        // get left side date
                        GregorianCalendar lCalendar = new GregorianCalendar();
                        lCalendar.setTime(getDate(lOperand));

                        // remove time component
                        lCalendar.set(Calendar.HOUR,0);
                        lCalendar.set(Calendar.MINUTE,0);
                        lCalendar.set(Calendar.SECOND,0);
                        lCalendar.set(Calendar.MILLISECOND,0);

                        // extract right side date
                        rOperand = rOperand.substring(1, rOperand.length() - 1);

                        // get right side date
                        GregorianCalendar rCalendar = new GregorianCalendar();
                        rCalendar.setTime(getDate(rOperand));

                        // remove time component
                        rCalendar.set(Calendar.HOUR,0);
                        rCalendar.set(Calendar.MINUTE,0);
                        rCalendar.set(Calendar.SECOND,0);
                        rCalendar.set(Calendar.MILLISECOND,0);

                        // compare dates
                        returnValue = (lCalendar.before(rCalendar)) ?
                           "true" : "false";

                        return (returnValue);

                     } // eo else if (lOperand.charAt(0) == '{')

                     // numeric values
                     else
                     {
                        // Non-numeric text becomes NaN, and every comparison with NaN is false.
                        if (getDblVal(lOperand) < getDblVal(rOperand))
                        {
                           returnValue = "true";
                        }

                        else returnValue = "false";

                        return (returnValue);

                     } // eo else

                  } // eo case '<'

                  // greater than
                  case '>' :
                  {
                     String lOperand = inEquation.elementAt(2),
                        rOperand = inEquation.elementAt(1);

                     // if left side is string literal
                     if (lOperand.charAt(0) == '"' || lOperand.charAt(0) == '\'')
                     {
                        // if right side is also a string literal
                        if (rOperand.charAt(0) == '"' || rOperand.charAt(0) == '\'')
                        {
                           // compare string literals
                           returnValue = (lOperand.substring(1,
                              lOperand.length() - 1).compareTo(
                              rOperand.substring(1, rOperand.length() - 1)) > 0) ?
                              "true" : "false";

                        }

                        else
                        {
                           // compare string literals
                           returnValue = (lOperand.substring(1,
                              lOperand.length() - 1).compareTo(rOperand) > 0) ?
                              "true" : "false";
                        }

                        return (returnValue);

                     } // eo if (lOperand.charAt(0) == '"' || ...

                     // check for right string literal
                     else if (rOperand.charAt(0) == '"' || rOperand.charAt(0) == '\'')
                     {
                        // compare string literals
                        returnValue = (lOperand.compareTo(
                           rOperand.substring(1, rOperand.length() - 1)) > 0) ?
                           "true" : "false";

                        return (returnValue);
                     }

                     // left side is date literal
                     else if (lOperand.charAt(0) == '{')
                     {
                        // extract left side date
                        lOperand = lOperand.substring(1, lOperand.length() - 1);

                        // get left side date
                        GregorianCalendar lCalendar = new GregorianCalendar();
                        lCalendar.setTime(getDate(lOperand));

                        // remove time component
                        lCalendar.clear(Calendar.HOUR);
                        lCalendar.clear(Calendar.MINUTE);
                        lCalendar.clear(Calendar.SECOND);
                        lCalendar.clear(Calendar.MILLISECOND);

                        // extract right side date
                        rOperand = rOperand.substring(1, rOperand.length() - 1);

                        // get right side date
                        GregorianCalendar rCalendar = new GregorianCalendar();
                        rCalendar.setTime(getDate(rOperand));

                        // remove time component
                        rCalendar.clear(Calendar.HOUR);
                        rCalendar.clear(Calendar.MINUTE);
                        rCalendar.clear(Calendar.SECOND);
                        rCalendar.clear(Calendar.MILLISECOND);

                        // compare dates
                        returnValue = (lCalendar.after(rCalendar)) ?
                           "true" : "false";

                        return (returnValue);

                     } // eo else if (lOperand.charAt(0) == '{')

                     // numeric values
                     else
                     {
                        if (getDblVal(lOperand) > getDblVal(rOperand))
                        {
                           returnValue = "true";
                        }

                        else returnValue = "false";

                        return (returnValue);

                     } // eo else

                  } // eo case '>'

                  // all other 1-character operators and functions
                  // are passed to the user-defined calculate function
                  default  :
                  {
                     return (ipCalculateUserDefined(inEquation));

                  }

               } // eo switch (thisElement.charAt(0))

            } // eo case 1

            // 2-character operators: logical operators
            case 2   :
            {

               // OR (||)
               if ("||".equals(thisElement))
               {
                  // For the || operator the vector holds only the two operands. A "true" on either
                  // side, in any case, gives "true". Otherwise the result is the last element,
                  // which is the left operand, unchanged.
                  String myOrValue = null;

                  // loop until  the end of the vector
                  for (int myIndex = 1; myIndex < inEquation.size(); myIndex++)
                  {

                     // check for positive value
                     if (inEquation.elementAt(myIndex).
                        compareToIgnoreCase("true") == 0)
                     {
                        myOrValue = "true";
                        break;
                     }

                  } // eo for (int myIndex = 1; myIndex < inEquation.size()

                  // did loop complete without discovering a true condition?
                  if (myOrValue == null)
                  {
                     myOrValue = inEquation.elementAt(
                        inEquation.size() - 1);
                  }

                  return (myOrValue);

               } // eo if (thisElement.compareTo("||") == 0)

               // AND (&&)
               else if ("&&".equals(thisElement))
               {
                  // For && only the right operand is tested for "false". Otherwise the left
                  // operand is returned unchanged, so "x" && "true" gives "x".
                  if (inEquation.elementAt(1).
                     compareToIgnoreCase("false") == 0)
                  {
                     returnValue = "false";
                  }

                  else returnValue = inEquation.elementAt(2);

                  return (returnValue);

               } // eo if (thisElement.compareTo("&&") == 0)

               // Equal (==)
               else if ("==".equals(thisElement))
               {
                  // == follows the same operand-type order as < and >. Numeric equality is exact
                  // double equality after parsing, so "1.0" == "1" is true.
                  String lOperand = inEquation.elementAt(2),
                     rOperand = inEquation.elementAt(1);

                  // check for string literal
                  if (lOperand.charAt(0) == '"' || lOperand.charAt(0) == '\'')
                  {
                     // if right side is also a string literal
                     if (rOperand.charAt(0) == '"' || rOperand.charAt(0) == '\'')
                     {
                        // compare string literals
                        returnValue = (lOperand.substring(1,
                           lOperand.length() - 1).equals(
                           rOperand.substring(1, rOperand.length() - 1))) ?
                           "true" : "false";

                     }

                     else
                     {
                        // compare string literals
                        returnValue = (lOperand.substring(1,
                           lOperand.length() - 1).equals(rOperand)) ?
                           "true" : "false";
                     }

                     return (returnValue);

                  } // eo if (lOperand.charAt(0) == '"' || ...

                  // check for right string literal
                  else if (rOperand.charAt(0) == '"' || rOperand.charAt(0) == '\'')
                  {
                     // compare string literals
                     returnValue = (lOperand.equals(rOperand.substring(1,
                        rOperand.length() - 1))) ?
                        "true" : "false";

                     return (returnValue);

                  } // eo else if (rOperand.charAt(0) == '"' || ...

                  // is left side a date literal?
                  else if (lOperand.charAt(0) == '{')
                  {
                     // extract left side date
                     lOperand = lOperand.substring(1, lOperand.length() - 1);

                     // get left side date
                     GregorianCalendar lCalendar = new GregorianCalendar();
                     lCalendar.setTime(getDate(lOperand));

                     // remove time component
                     lCalendar.set(Calendar.HOUR,0);
                     lCalendar.set(Calendar.MINUTE,0);
                     lCalendar.set(Calendar.SECOND,0);
                     lCalendar.set(Calendar.MILLISECOND,0);

                     // extract right side date
                     rOperand = rOperand.substring(1, rOperand.length() - 1);

                     // get right side date
                     GregorianCalendar rCalendar = new GregorianCalendar();
                     rCalendar.setTime(getDate(rOperand));

                     // remove time component
                     rCalendar.set(Calendar.HOUR,0);
                     rCalendar.set(Calendar.MINUTE,0);
                     rCalendar.set(Calendar.SECOND,0);
                     rCalendar.set(Calendar.MILLISECOND,0);

                     // compare dates
                     returnValue = (lCalendar.equals(rCalendar)) ?
                        "true" : "false";

                     return (returnValue);

                  }

                  // compare numeric values
                  else
                  {
                     returnValue = (getDblVal(lOperand) == getDblVal(rOperand)) ?
                        "true" : "false";

                     return(returnValue);

                  } // eo else

               } // eo if (thisElement.compareTo("==") == 0)

               // Not equal (<> or !=)
               else if ("!=".equals(thisElement) || "<>".equals(thisElement))
               {
                  // != and <> behave the same way as '#', through ipUnequal.
                  return (ipUnequal(inEquation.elementAt(2),
                     inEquation.elementAt(1)));
               }

               // greater than or equal to (>=)
               else if (">=".equals(thisElement))
               {
                  String lOperand = inEquation.elementAt(2),
                     rOperand = inEquation.elementAt(1);

                  // check for string literal
                  if (lOperand.charAt(0) == '"' || lOperand.charAt(0) == '\'')
                  {
                     // if right side is also a string literal
                     if (rOperand.charAt(0) == '"' || rOperand.charAt(0) == '\'')
                     {
                        // compare string literals
                        returnValue = (lOperand.substring(1,
                           lOperand.length() - 1).compareTo(
                           rOperand.substring(1, rOperand.length() - 1)) >= 0) ?
                           "true" : "false";

                     }

                     else
                     {
                        // compare string literals
                        returnValue = (lOperand.substring(1,
                           lOperand.length() - 1).compareTo(rOperand) >= 0) ?
                           "true" : "false";
                     }

                     return (returnValue);

                  } // eo if (lOperand.charAt(0) == '"' || ...

                  // check for right string literal
                  else if (rOperand.charAt(0) == '"' || rOperand.charAt(0) == '\'')
                  {
                     // compare string literals
                     returnValue = (lOperand.compareTo(rOperand.substring(1,
                        rOperand.length() - 1)) >= 0) ?
                        "true" : "false";

                     return (returnValue);
                  }

                  // left side is date literal
                  else if (lOperand.charAt(0) == '{')
                  {
                     // extract left side date
                     lOperand = lOperand.substring(1, lOperand.length() - 1);

                     // get left side date
                     GregorianCalendar lCalendar = new GregorianCalendar();
                     lCalendar.setTime(getDate(lOperand));

                     // remove time component
                     lCalendar.set(Calendar.HOUR,0);
                     lCalendar.set(Calendar.MINUTE,0);
                     lCalendar.set(Calendar.SECOND,0);
                     lCalendar.set(Calendar.MILLISECOND,0);

                     // extract right side date
                     rOperand = rOperand.substring(1, rOperand.length() - 1);

                     // get right side date
                     GregorianCalendar rCalendar = new GregorianCalendar();
                     rCalendar.setTime(getDate(rOperand));

                     // remove time component
                     rCalendar.set(Calendar.HOUR,0);
                     rCalendar.set(Calendar.MINUTE,0);
                     rCalendar.set(Calendar.SECOND,0);
                     rCalendar.set(Calendar.MILLISECOND,0);

                     // compare dates
                     returnValue = (!lCalendar.before(rCalendar)) ?
                        "true" : "false";

                     return (returnValue);

                  } // eo else if (lOperand.charAt(0) == '{')

                  // compare numeric values
                  else
                  {
                     returnValue = (getDblVal(lOperand) >= getDblVal(rOperand)) ?
                        "true" : "false";

                     return(returnValue);

                  } // eo else

               } // eo else if (thisElement.compareTo(">=") == 0)

               // less than or equal to (<=)
               else if ("<=".equals(thisElement))
               {
                  String lOperand = inEquation.elementAt(2),
                     rOperand = inEquation.elementAt(1);

                  // check for string literal
                  if (lOperand.charAt(0) == '"' || lOperand.charAt(0) == '\'')
                  {
                     // if right side is also a string literal
                     if (rOperand.charAt(0) == '"' || rOperand.charAt(0) == '\'')
                     {
                        // compare string literals
                        returnValue = (lOperand.substring(1,
                           lOperand.length() - 1).compareTo(
                           rOperand.substring(1, rOperand.length() - 1)) <= 0) ?
                           "true" : "false";

                     }

                     else
                     {
                        // compare string literals
                        returnValue = (lOperand.substring(1,
                           lOperand.length() - 1).compareTo(rOperand) <= 0) ?
                           "true" : "false";
                     }

                     return (returnValue);

                  } // eo if (lOperand.charAt(0) == '"' || ...

                  // check for right string literal
                  else if (rOperand.charAt(0) == '"' || rOperand.charAt(0) == '\'')
                  {
                     // compare string literals
                     returnValue = (lOperand.compareTo(rOperand.substring(1,
                        rOperand.length() - 1)) <= 0) ?
                        "true" : "false";

                     return (returnValue);
                  }

                  // left side is date literal
                  else if (lOperand.charAt(0) == '{')
                  {
                     // extract left side date
                     lOperand = lOperand.substring(1, lOperand.length() - 1);

                     // get left side date
                     GregorianCalendar lCalendar = new GregorianCalendar();
                     lCalendar.setTime(getDate(lOperand));

                     // remove time component
                     lCalendar.set(Calendar.HOUR,0);
                     lCalendar.set(Calendar.MINUTE,0);
                     lCalendar.set(Calendar.SECOND,0);
                     lCalendar.set(Calendar.MILLISECOND,0);

                     // extract right side date
                     rOperand = rOperand.substring(1, rOperand.length() - 1);

                     // get right side date
                     GregorianCalendar rCalendar = new GregorianCalendar();
                     rCalendar.setTime(getDate(rOperand));

                     // remove time component
                     rCalendar.set(Calendar.HOUR,0);
                     rCalendar.set(Calendar.MINUTE,0);
                     rCalendar.set(Calendar.SECOND,0);
                     rCalendar.set(Calendar.MILLISECOND,0);

                     // compare dates
                     returnValue = (!lCalendar.after(rCalendar)) ?
                        "true" : "false";

                     return (returnValue);

                  } // eo else if (lOperand.charAt(0) == '{')

                  // compare numeric values
                  else
                  {
                     returnValue = (getDblVal(lOperand) <= getDblVal(rOperand)) ?
                        "true" : "false";

                     return(returnValue);

                  } // eo else

               } // eo else if (thisElement.compareTo("<=") == 0)

               // inline IF operator
               else if ("?:".equals(thisElement))
               {
                  return (ipIif(inEquation));
               }

               // all other 2-character functions are passed to the user-defined
               // calculate function
               else return (ipCalculateUserDefined(inEquation));

            } // eo case 2

            // 4-character functions
            case 4   :
            {

               // PI constant (pi())
               if (thisElement.compareToIgnoreCase("pi()") == 0)
               {
                  // Formatted with decimalFormat, so the value is cut to at most 20 decimals.
                  return (convertString(Math.PI));
               }

               // natural log function (ln())
               else if (thisElement.compareToIgnoreCase("ln()") == 0)
               {
                  returnValue = convertString(Math.log(
                     getDblVal(inEquation.elementAt(1))));

                  return (returnValue);

               }

               // inline IF function (if())
               else if (thisElement.compareToIgnoreCase("if()") == 0)
               {
                  return (ipIif(inEquation));
               }

               // logical OR function (or())
               else if (thisElement.compareToIgnoreCase("or()") == 0)
               {
                  // For or(a,b): index 1 is b and index 2 is a. If b is "true" the result is
                  // "true"; otherwise a is returned unchanged.
                  if (inEquation.elementAt(1).
                     compareToIgnoreCase("true") == 0)
                  {
                     returnValue = "true";
                  }

                  else returnValue = inEquation.elementAt(2);

                  return (returnValue);

               } // eo if (thisElement.compareToIgnoreCase("or()") == 0)

               // all other 4-character functions are passed to the
               // user-defined calculate function
               else return (ipCalculateUserDefined(inEquation));

            } // eo case 4

            // 5-character functions
            case 5   :
            {

               // inline if (iif())
               if (thisElement.compareToIgnoreCase("iif()") == 0)
               {
                  return (ipIif(inEquation));
               }

               else if (thisElement.compareToIgnoreCase("and()") == 0)
               {
                  // Checks every argument: any "false", in any case, gives "false". Otherwise the
                  // result is the element at the highest index, which is the first argument.
                  String myAndValue = null;

                  // loop until  the end of the vector
                  for (int myIndex = 1; myIndex < inEquation.size(); myIndex++)
                  {

                     // check for negative value
                     if (inEquation.elementAt(myIndex).
                        compareToIgnoreCase("false") == 0)
                     {
                        myAndValue = "false";
                        break;
                     }

                  } // eo for (int myIndex = 1; myIndex < inEquation.size()

                  // did loop complete without discovering a false condition?
                  if (myAndValue == null)
                  {
                     myAndValue = inEquation.elementAt(
                        inEquation.size() - 1);
                  }

                  return (myAndValue);

               } // eo else if (thisElement.compareToIgnoreCase("and()") == 0)

               // inline max (max())
               else if (thisElement.compareToIgnoreCase("max()") == 0)
               {

                  // initialise variables
                  double myMaxNumericValue = 0;
                  String lOperand;

                  // find first value
                  if (inEquation.size() > 1)
                  {
                     returnValue = inEquation.elementAt(1);
                  }

                  // is the first parameter numeric?
                  if (returnValue.length() > 0 &&
                     Character.isDigit(returnValue.charAt(0)) ||
                     (returnValue.length() > 1 &&
                        returnValue.charAt(0)=='-' &&
                        Character.isDigit(returnValue.charAt(1))))
                  {

                     // get numeric value of first parameter
                     myMaxNumericValue = getDblVal(returnValue);

                  }

                  // compare values until all have been tested
                  if (!Double.isNaN(myMaxNumericValue))
                  {

                     // get other parameters for comparison
                     for (int myCount = 2; myCount < inEquation.size();
                        myCount++)
                     {

                        // get next vector element for comparison
                        lOperand = inEquation.elementAt(myCount);

                        // numeric
                        if ((lOperand.length() > 0 &&
                           Character.isDigit(lOperand.charAt(0))) ||
                           (lOperand.length() > 1 &&
                              lOperand.charAt(0)=='-' &&
                              Character.isDigit(lOperand.charAt(1))))
                        {

                           // extract numeric value
                           double myOperandValue =
                              getDblVal(lOperand);

                           // not number?
                           if (Double.isNaN(myOperandValue))
                           {
                              // A NaN numeric argument stops later numeric updates, because every
                              // comparison with NaN is false. String arguments can still replace
                              // the result.
                              myMaxNumericValue = myOperandValue;
                           }

                           // is it larger than current maximum?
                           else
                           if (myMaxNumericValue < myOperandValue)
                           {
                              myMaxNumericValue = myOperandValue;
                              returnValue = lOperand;
                           }

                        } // eo if numeric

                        // character
                        else
                        {

                           // is the current value larger than maximum?
                           if (returnValue.compareTo(lOperand) < 0)
                           {
                              returnValue = lOperand;

                           } // eo if (returnValue.compareTo(lOperand) < 0)

                        } // eo else

                     } // eo for (int myCount=2; myCount < inEquation.size()

                  } // eo if (!Double.isNaN(myMaxNumericValue))

                  return (returnValue);

               } // eo if (thisElement.compareToIgnoreCase("max()") == 0)

               // inline min (min())
               else if (thisElement.compareToIgnoreCase("min()") == 0)
               {

                  // initialise variables
                  double myMinNumericValue = 0;
                  String lOperand;

                  // find first value
                  if (inEquation.size() > 1)
                  {
                     returnValue = inEquation.elementAt(1);
                  }

                  // is the first parameter numeric?
                  if (returnValue.length() > 0 &&
                     Character.isDigit(returnValue.charAt(0)) ||
                     (returnValue.length() > 1 &&
                        returnValue.charAt(0)=='-' &&
                        Character.isDigit(returnValue.charAt(1))))
                  {

                     // get numeric value of first parameter
                     myMinNumericValue = getDblVal(returnValue);

                  }

                  // compare values until all have been tested
                  if (!Double.isNaN(myMinNumericValue))
                  {

                     // get other parameters for comparison
                     for (int myCount = 2; myCount < inEquation.size();
                        myCount++)
                     {

                        // get next vector element for comparison
                        lOperand = inEquation.elementAt(myCount);

                        // numeric
                        if ((lOperand.length() > 0 &&
                           Character.isDigit(lOperand.charAt(0))) ||
                           (lOperand.length() > 1 &&
                              lOperand.charAt(0)=='-' &&
                              Character.isDigit(lOperand.charAt(1))))
                        {

                           // extract numeric value
                           double myOperandValue =
                              getDblVal(lOperand);

                           // not number?
                           if (Double.isNaN(myOperandValue))
                           {
                              myMinNumericValue = myOperandValue;
                           }

                           // is it smaller than current minimum?
                           else
                           if (myMinNumericValue > myOperandValue)
                           {
                              myMinNumericValue = myOperandValue;
                              returnValue = lOperand;
                           }

                        } // eo if numeric

                        // character
                        else
                        {

                           // is the current value smaller than minimum?
                           if (returnValue.compareTo(lOperand) > 0)
                           {
                              returnValue = lOperand;

                           } // eo if (returnValue.compareTo(lOperand) > 0)

                        } // eo else

                     } // eo for (int myCount=2; myCount < inEquation.size()

                  } // eo if (!Double.isNaN(myMinNumericValue))

                  return (returnValue);

               } // eo else if (thisElement.compareToIgnoreCase("min()") == 0)

               // VAL() function
               else if (thisElement.compareToIgnoreCase("val()") == 0)
               {
                  // get operand for left brace
                  String lOperand = inEquation.elementAt(1);

                  // remove apostrophes (required for evaluating numerics)
                  if (lOperand.length() > 2 && (lOperand.charAt(0) == '"' ||
                     lOperand.charAt(0) == '\''))
                  {
                     returnValue = lOperand.substring(1, lOperand.length() - 1);
                  }

                  else returnValue = lOperand;

                  return (returnValue);

               } // eo else if (thisElement.compareToIgnoreCase("val()") == 0)

               // absolute value ABS()
               else if (thisElement.compareToIgnoreCase("abs()") == 0)
               {
                  returnValue = convertString(Math.abs(
                     getDblVal(inEquation.elementAt(1))));

                  return (returnValue);

               } // eo else if (thisElement.compareToIgnoreCase("abs()") == 0)

               // logarithmic LOG()
               else if (thisElement.compareToIgnoreCase("log()") == 0)
               {
                  returnValue = convertString(Math.log10(
                     getDblVal(inEquation.elementAt(1))));

                  return (returnValue);

               }

               // exponential EXP()
               else if (thisElement.compareToIgnoreCase("exp()") == 0)
               {
                  returnValue = convertString(Math.exp(
                     getDblVal(inEquation.elementAt(1))));

                  return (returnValue);

               }

               // tangent TAN()
               else if (thisElement.compareToIgnoreCase("tan()") == 0)
               {
                  returnValue = convertString(Math.tan(
                     getDblVal(inEquation.elementAt(1))));

                  return (returnValue);

               }

               // sine SIN()
               else if (thisElement.compareToIgnoreCase("sin()") == 0)
               {
                  returnValue = convertString(Math.sin(
                     getDblVal(inEquation.elementAt(1))));

                  return (returnValue);

               }

               // Cosine COS()
               else if (thisElement.compareToIgnoreCase("cos()") == 0)
               {
                  returnValue = convertString(Math.cos(
                     getDblVal(inEquation.elementAt(1))));

                  return (returnValue);

               }

               // all other 5-character functions are passed to the user-defined
               // calculate function
               else return (ipCalculateUserDefined(inEquation));

            } // eo case 5

            // 6-character functions
            case 6   :
            {

               // allt() - All-Trim function
               if (thisElement.compareToIgnoreCase("allt()") == 0)
               {
                  returnValue = (ipAlltrim(
                     inEquation.elementAt(1)));

                  return (returnValue);

               } // eo if (thisElement.compareToIgnoreCase("allt()") == 0)

               // left() - leftmost characters of a string
               else if (thisElement.compareToIgnoreCase("left()") == 0)
               {
                  // get operand and integer
                  returnValue = inEquation.elementAt(2);
                  // left(str, n): index 2 is the string literal with delimiters, index 1 the
                  // count.
                  int myLength = getIntVal(inEquation.elementAt(1));

                  // return empty literal if length is negative
                  if (myLength < 0)
                  {
                     returnValue = "\'\'";
                     return (returnValue);

                  }

                  // return string literal portion string the required length
                  if (returnValue.length() > myLength + 2)
                  {
                     returnValue = "\'" + returnValue.substring(1,
                        1 + myLength) + "\'";
                  }

                  return (returnValue);

               } // eo if (thisElement.compareToIgnoreCase("left()") == 0)

               // DATE() function
               else if (thisElement.compareToIgnoreCase("date()") == 0)
               {
                  // get date and format for parsing
                  String today = new SimpleDateFormat(datePartFormat).format(
                     new Date());
                  // The current day at midnight as a date literal, for example "{2024/03/05
                  // 00:00:00}".
                  returnValue = "{"+ today + " 00:00:00"+'}';
                  
                  return (returnValue);
               }

               // TIME() function
               else if (thisElement.compareToIgnoreCase("time()") == 0)
               {
                  // get time and format for parsing
                  String today = new SimpleDateFormat(timeFormat).format(
                     new Date());
                  // Current time as a time literal, for example "~14:05:09~".
                  returnValue = "~" + today + '~';
                  return (returnValue);
               }

               // DTOS() [numeric date] function
               else if (thisElement.compareToIgnoreCase("dtos()") == 0)
               {
                  // get argument
                  String lOperand = inEquation.elementAt(1);

                  // remove delimiters
                  lOperand = lOperand.substring(1, lOperand.length() - 1);

                  // get calendar
                  GregorianCalendar thisCalendar = new GregorianCalendar();
                  thisCalendar.setTime(getDate(lOperand));

                  // extract year
                  NumberFormat myNumberFormat = NumberFormat.getInstance();

                  if (myNumberFormat instanceof DecimalFormat)
                  {
                     ((DecimalFormat)myNumberFormat).applyPattern("0000");
                     returnValue = "\"" + myNumberFormat.format(
                        thisCalendar.get(Calendar.YEAR));
                  }

                  // extract month
                  if (myNumberFormat instanceof DecimalFormat)
                  {
                     ((DecimalFormat)myNumberFormat).applyPattern("00");
                     returnValue = returnValue +
                        myNumberFormat.format(
                           thisCalendar.get(Calendar.MONTH) + 1) +
                        // extract day
                        myNumberFormat.format(
                           thisCalendar.get(Calendar.DAY_OF_MONTH)) +
                        "\"";

                  }

                  // return final result
                  return (returnValue);

               } // eo if (thisElement.compareToIgnoreCase("dtos()") == 0)

               // DTOC() (character date format) function
               else if (thisElement.compareToIgnoreCase("dtoc()") == 0)
               {
                  // dtoc() only swaps the delimiters for double quotes, leaving the contents as
                  // they are. An argument of two characters or fewer gives the empty literal
                  // "\"\"".
                  String lOperand = inEquation.elementAt(1);
                  if (lOperand.length()>2)
                     returnValue = "\"" +
                        lOperand.substring(1, lOperand.length()-1) + '\"';
                  else returnValue = "\"\"";

                  return (returnValue);
               }// else if (thisElement.compareToIgnoreCase("dtoc()") == 0)

               // Padr() function
               else if (thisElement.compareToIgnoreCase("padr()") == 0) {
                  // get operands
                  String lOperand = inEquation.elementAt(2);

                  // peal away delimiters
                  lOperand = lOperand.substring(1, lOperand.length() - 1);

                  // get size of padding
                  int toLength = getIntVal(inEquation.elementAt(1));
                  int addLength = toLength - lOperand.length();

                  if (addLength < 0) { //length too long, crop
                     returnValue = lOperand.substring(0, toLength);

                  } else {
                     // pad on right
                     returnValue = lOperand;

                     for (int i = 0; i < addLength; i++) {
                        returnValue = returnValue + ' ';
                     }
                  }

                  // reset delimiters
                  returnValue = "\"" + returnValue + '\"';

                  return (returnValue);
               } // eo Padr() function

               // PadL() function
               else if (thisElement.compareToIgnoreCase("padl()") == 0)
               {
                  // get operands
                  String lOperand = inEquation.elementAt(2);

                  // peal away delimiters
                  lOperand = lOperand.substring(1, lOperand.length() - 1);

                  // get size of padding
                  int toLength = getIntVal(inEquation.elementAt(1));
                  int addLength = toLength - lOperand.length();

                  if (addLength < 0) {//length too long

                     returnValue = lOperand.substring(0, toLength);

                  } else {
                     // pad on left
                     returnValue = lOperand;

                     for (int i = 0; i < addLength; i++) {
                        returnValue = ' ' + returnValue;
                     }

                  }

                  // reset delimiters
                  returnValue = "\"" + returnValue + '\"';

                  return (returnValue);
               } // eo PadL() function

               // ceil() function
               else if (thisElement.compareToIgnoreCase("ceil()") == 0)
               {
                  returnValue = convertString(Math.ceil(
                     getDblVal(inEquation.elementAt(1))));

                  return (returnValue);
               } // eo ceil() function
               // sign() function
               else if (thisElement.compareToIgnoreCase("sign()") == 0) {
                  // Non-numeric input parses to NaN, which fails both tests and gives "-1".
                  double thisValue = getDblVal(inEquation.elementAt(1));

                  if (thisValue > 0) {
                     returnValue = "1";
                  } else if (thisValue == 0) {
                     returnValue = "0";
                  } else {
                     returnValue = "-1";
                  }

                  return (returnValue);
               } // eo sign() function

               // sqrt() - square root function
               else if (thisElement.compareToIgnoreCase("sqrt()") == 0) {
                  returnValue = convertString(Math.sqrt(
                     getDblVal(inEquation.elementAt(1))));

                  return (returnValue);
               }

               // acos function
               else if (thisElement.compareToIgnoreCase("acos()") == 0) {
                  returnValue = convertString(Math.acos(
                     getDblVal(inEquation.elementAt(1))));

                  return (returnValue);
               }

               // asin function
               else if (thisElement.compareToIgnoreCase("asin()") == 0) {
                  returnValue = convertString(Math.asin(
                     getDblVal(inEquation.elementAt(1))));

                  return (returnValue);
               }

               // atan function
               else if (thisElement.compareToIgnoreCase("atan()") == 0) {
                  returnValue = convertString(Math.atan(
                     getDblVal(inEquation.elementAt(1))));

                  return (returnValue);
               }

               // all other 6-character functions are passed to the user-defined
               // calculate function
               else return (ipCalculateUserDefined(inEquation));

            } // eo case 6

            // 7-character functions
            case 7   :
            {

               // round() function
               if (thisElement.compareToIgnoreCase("round()") == 0)
               {
                  // check the prescence of a digits precision argument
                  if (inEquation.size() > 2)
                  {
                     try {
                        // is left brace an apostrophe string?
                        String myElement = inEquation.elementAt(1);

                        if (myElement.charAt(0) == '\'' ||
                           myElement.charAt(0) == '\"')
                        {
                           return (ipCalculateUserDefined(inEquation));
                        }

                        // evaluate result
                        returnValue = convertString(round(
                           getDblVal(inEquation.elementAt(2)),
                           getIntVal(myElement)));

                        return (returnValue);

                     }
                     //-------------------------------------------------------
                     // Catch exceptions; parse errors will return empty result
                     //-------------------------------------------------------
                     catch (NumberFormatException inEx)
                     {
                        return (returnValue);
                     }
                  }

                  // presume rounding to no decimal places
                  if (inEquation.size() == 2)
                  {
                     try
                     {
                        returnValue = convertString(round(
                           getDblVal(inEquation.elementAt(1)), 0));

                        return (returnValue);

                     }
                     //-------------------------------------------------------
                     // Catch exceptions; parse errors will return empty result
                     //-------------------------------------------------------
                     catch (NumberFormatException inEx)
                     {}

                     return (returnValue);

                  } // eo if (inEquation.size() == 2)

                  // no arguments: pass to the user-defined calculate function
                  return (ipCalculateUserDefined(inEquation));

               } // eo if (thisElement.compareToIgnoreCase("round()") == 0)

               // empty() function
               else if (thisElement.compareToIgnoreCase("empty()") == 0)
               {
                  // get statement
                  thisElement = inEquation.elementAt(1);
                  // empty argument
                  if (thisElement.length()==0)
                     return "true";
                  // String like Null check
                  if (thisElement.charAt(0) == '"' ||
                     thisElement.charAt(0) == '\'')
                  {
                     return (thisElement.substring(1, thisElement.length()-1)
                        .trim().length() == 0) ? "true" : "false";

                  }
                  // Date like Null check
                  else if (thisElement.charAt(0) == '{')
                  {
                     if (thisElement.length() <= 2)
                     {
                        return "true";
                     }

                     // extract date
                     thisElement = thisElement.substring(1,
                        thisElement.length()-1);

                     // get calendar
                     GregorianCalendar thisCalendar = new GregorianCalendar();
                     thisCalendar.setTime(getDate(thisElement));

                     // check for empty date (year 1900, january 1st)
                     if (thisCalendar.get(Calendar.YEAR) ==
                        emptyCalendar.get(Calendar.YEAR) &&
                        thisCalendar.get(Calendar.MONTH) ==
                        emptyCalendar.get(Calendar.MONTH) &&
                        thisCalendar.get(Calendar.DATE) ==
                        emptyCalendar.get(Calendar.DATE))
                     {
                        return ("true");
                     }

                     // apparently not empty date
                     return ("false");

                  }
                  //Time like Null check
                  else if (thisElement.charAt(0) == '~')
                  {
                     if (thisElement.length() > 2 &&
                        !thisElement.equals("~00:00:00~"))
                        return "false";
                     else
                        return "true";

                  }
                  // numeric zero check
                  else
                  {
                     // Non-numeric text parses to NaN, which is not equal to 0, so empty(abc)
                     // gives "false".
                     return (getDblVal(thisElement) == 0) ? "true" : "false";
                  }

               } // eo if (thisElement.compareToIgnoreCase("empty()") == 0)

               // RIGHT() function (analogous to above)
               else if (thisElement.compareToIgnoreCase("right()") == 0)
               {
                  // get operand and integer
                  returnValue = ((inEquation.
                     elementAt(2))).trim();
                  int myLength = getIntVal(inEquation.
                     elementAt(1));

                  // return string literal portion string the required length
                  if (returnValue.length() > myLength + 2)
                  {
                     returnValue = "\'" + returnValue.substring(
                        returnValue.length() - myLength - 1,
                        returnValue.length() - 1) + "\'";
                  }

                  return (returnValue);

               } // eo if (thisElement.compareToIgnoreCase("right()") == 0)

               // UPPER() function
               else if (thisElement.compareToIgnoreCase("upper()") == 0)
               {
                  // Case change covers the delimiters too, which has no effect on quote
                  // characters.
                  returnValue = ((inEquation.
                     elementAt(1))).toUpperCase();

                  return (returnValue);

               } // eo if (thisElement.compareToIgnoreCase("upper()") == 0)

               // LOWER() function
               else if (thisElement.compareToIgnoreCase("lower()") == 0)
               {
                  returnValue = ((inEquation.
                     elementAt(1))).toLowerCase();

                  return (returnValue);

               } // eo if (thisElement.compareToIgnoreCase("lower()") == 0)

               // SPACE() function
               else if (thisElement.compareToIgnoreCase("space()") == 0)
               {
                  returnValue = new String();
                  // The count must be an integer string: "3.0" throws NumberFormatException, which
                  // makes the result an empty string. The result carries no delimiters.
                  int numSpace = Integer.valueOf(
                     inEquation.elementAt(1)).intValue();

                  for (int i = 0; i < numSpace; i++)
                  {
                     returnValue += " ";
                  }

                  return (returnValue);

               } // eo if (thisElement.compareToIgnoreCase("space()") == 0)

               // floor() function
               else if (thisElement.compareToIgnoreCase("floor()") == 0)
               {
                  returnValue = convertString(Math.floor(
                     getDblVal(inEquation.elementAt(1))));

                  return (returnValue);
               } // eo floor() function

               // INSTR function
               else if (thisElement.compareToIgnoreCase("instr()") == 0)
               {

                  // instr(start, src, search): index 3 is the first argument (start offset), index
                  // 2 the source literal, index 1 the searched literal. The result is the
                  // zero-based position, or -1 if the text is absent.
                  String SrcStr = (inEquation.elementAt(2));
                  SrcStr = SrcStr.substring(1, SrcStr.length() - 1);

                  String searchStr = (inEquation.elementAt(1));
                  searchStr = searchStr.substring(1, searchStr.length() - 1);

                  int start = getIntVal((inEquation.elementAt(3)));

                  // return Search Result
                  returnValue = convertString(
                     SrcStr.indexOf(searchStr, start));

                  return (returnValue);

               } // eo else if (thisElement.compareToIgnoreCase("instr()") == 0)

               // all other 7-character functions are passed to the user-defined
               // calculate function
               else return (ipCalculateUserDefined(inEquation));

            } // eo case 7

            // 8-character functions
            case 8   :
            {

               // substr() function
               if (thisElement.compareToIgnoreCase("substr()") == 0)
               {
                  // single argument SUBSTR function
                  if (inEquation.size() < 4)
                  {
                     // get operands
                     String inString = (inEquation.elementAt(2));
                     int startingPosition = Integer.valueOf(
                        inEquation.elementAt(1)).intValue();

                     // return substring portion
                     if (startingPosition < inString.length() - 2)
                     {
                        returnValue = "\"" + inString.substring(1 + startingPosition,
                           inString.length() - 1) + '\"';

                     }
                     else returnValue = "\"\"";

                     return (returnValue);

                  } // eo if (inEquation.size() < 4)

                  // get parameters
                  String inString = (inEquation.elementAt(3));
                  // substr(str, start, n): index 3 is the string, index 2 the start, index 1 the
                  // count. The count is clamped to what remains after start, so substr('hello', 1,
                  // 3) gives "ell" and substr('hello', 1, 99) gives "ello".
                  int startingPosition = Integer.valueOf(
                     inEquation.elementAt(2)).intValue();

                  int nCharactersReturned = (Math.max(0, Math.min(Integer.valueOf(
                     inEquation.elementAt(1)).intValue(),
                     inString.length() - startingPosition - 2)));

                  // return substring portion
                  if (startingPosition < inString.length() - 2)
                  {
                     returnValue = "\"" + inString.substring(1 + startingPosition,
                        startingPosition + nCharactersReturned + 1) + '\"';

                  }
                  else returnValue = "\"\"";

                  return (returnValue);

               } // eo else if (thisElement.compareToIgnoreCase("substr()") == 0)

               // Random() function
               else if (thisElement.compareToIgnoreCase("random()") == 0)
               {
                  returnValue = convertString(Math.random());
                  return (returnValue);
               } // eo Random() function

               // LENGTH() function
               else if (thisElement.compareToIgnoreCase("length()") == 0)
               {
                  // Subtracts the two delimiters, so length('abc') gives 3. An unquoted value is
                  // also reduced by 2.
                  returnValue = convertString((inEquation.
                     elementAt(1)).length() - 2);

                  return (returnValue);
               }

               // all other 8-character functions are passed to the user-defined
               // calculate function
               else return (ipCalculateUserDefined(inEquation));

            } // eo case 8

            // 9-character functions
            case 9   :
            {

               // alltrim() - All-Trim function
               if (thisElement.compareToIgnoreCase("alltrim()") == 0)
               {
                  returnValue = (ipAlltrim(inEquation.elementAt(1)));

                  return (returnValue);

               } // eo if (thisElement.compareToIgnoreCase("alltrim()") == 0)

               // gomonth() function
               else if (thisElement.compareToIgnoreCase("gomonth()") == 0)
               {
                  // get operand
                  String lOperand = inEquation.elementAt(2);

                  // remove delimiters
                  lOperand = lOperand.substring(1, lOperand.length() - 1);

                  // get calendar
                  GregorianCalendar thisCalendar = new GregorianCalendar();
                  thisCalendar.setTime(getDate(lOperand));

                  // adjust for months
                  thisCalendar.add(GregorianCalendar.MONTH, getIntVal(
                   (inEquation.elementAt(1))));

                  // return date
                  returnValue = ipCalendarToDate(thisCalendar);

                  return (returnValue);

               } // eo if (thisElement.compareToIgnoreCase("gomonth()") == 0)

               // DATEADD function
               else if (thisElement.compareToIgnoreCase("dateadd()") == 0)
               {
                  // get the date part to add (YEAR, MONTH or days)
                  String rOperand = inEquation.elementAt(3);
                  String lOperand = inEquation.elementAt(1);
                  lOperand = lOperand.substring(1, lOperand.length() - 1);

                  // get calendar
                  GregorianCalendar thisCalendar = new GregorianCalendar();
                  thisCalendar.setTime(getDate(lOperand));

                  // adjust by the requested date part
                  if (rOperand.toUpperCase().equals("YEAR"))
                  {
                     thisCalendar.add(GregorianCalendar.YEAR, getIntVal(
                        (inEquation.elementAt(2))));
                  }

                  else if (rOperand.toUpperCase().equals("MONTH"))
                  {
                     thisCalendar.add(GregorianCalendar.MONTH, getIntVal(
                        (inEquation.elementAt(2))));
                  }

                  else thisCalendar.add(GregorianCalendar.DAY_OF_MONTH,
                     getIntVal((inEquation.elementAt(2))));

                  // return date
                  returnValue = ipCalendarToDate(thisCalendar);

                  return (returnValue);

               } // eo else if (thisElement.compareToIgnoreCase("dateadd()")...

               // Round Up function
               else if (thisElement.compareToIgnoreCase("roundUp()") == 0)
               {
                  try
                  {
                     // roundUp(x, n) uses ROUND_CEILING, for example roundUp(1.231, 2) gives 1.24.
                     returnValue = convertString(round(
                        getDblVal(inEquation.elementAt(2)),
                        getIntVal(inEquation.elementAt(1)),
                        BigDecimal.ROUND_CEILING));

                     return (returnValue);

                  }
                  //-------------------------------------------------------
                  // Catch exceptions; parse errors will return empty result
                  //-------------------------------------------------------
                  catch (NumberFormatException inEx) { }

                  return (returnValue);

               } // eo if ("roundUp()".compareToIgnoreCase(thisElement) == 0)

               // all other 9-character functions are passed to the user-defined
               // calculate function
               else return (ipCalculateUserDefined(inEquation));

            } // eo case 9

            // 10-character functions
            case 10  :
            {

               // datediff function
               if (thisElement.compareToIgnoreCase("datediff()") == 0)
               {

                  GregorianCalendar thisCalendarStart = new GregorianCalendar();
                  GregorianCalendar thisCalendarEnd = new GregorianCalendar();
                  double mDiff = 0;

                  // get the date part to compare (YEAR, MONTH or days)
                  String rOperand = inEquation.elementAt(3);

                  // get operands
                  String mOperand = inEquation.elementAt(2);
                  mOperand = mOperand.substring(1, mOperand.length() - 1);

                  // get calendar
                  thisCalendarStart.setTime(getDate(mOperand));

                  // get operands
                  String lOperand = inEquation.elementAt(1);
                  lOperand = lOperand.substring(1, lOperand.length() - 1);

                  thisCalendarEnd.setTime(getDate(lOperand));

                  if (rOperand.toUpperCase().equals("YEAR"))
                  {
                     mDiff = getDateDiff(thisCalendarStart, thisCalendarEnd, Calendar.YEAR);
                  }

                  else if (rOperand.toUpperCase().equals("MONTH"))
                  {
                     mDiff = getDateDiff(thisCalendarStart, thisCalendarEnd, Calendar.MONTH);
                  }
                  else
                  {
                     mDiff = getDateDiff(thisCalendarStart, thisCalendarEnd, Calendar.DATE);
                  }

                  returnValue = convertString(mDiff);

                  return (returnValue);

               } // eo else if (thisElement.compareToIgnoreCase("datediff()") == 0)

               // datepart
               else if (thisElement.compareToIgnoreCase("datepart()") == 0)
               {

                  GregorianCalendar thisCalendarStart = new GregorianCalendar();
                  double mDateValue = 0;

                  // get the date part to extract (YEAR, MONTH or day)
                  String rOperand = inEquation.elementAt(2);

                  // get operands
                  String lOperand = inEquation.elementAt(1);

                  lOperand = lOperand.substring(1, lOperand.length() - 1);

                  // get calendar
                  thisCalendarStart.setTime(getDate(lOperand));

                  if (rOperand.toUpperCase().equals("YEAR"))
                  {
                     mDateValue = thisCalendarStart.get(GregorianCalendar.YEAR);
                  }

                  else if (rOperand.toUpperCase().equals("MONTH"))
                  {
                     mDateValue = thisCalendarStart.get(GregorianCalendar.MONTH) +
                        1;
                  }
                  else
                  {
                     mDateValue = thisCalendarStart.get(GregorianCalendar.DAY_OF_MONTH);
                  }

                  returnValue = convertString(mDateValue);

                  return (returnValue);

               } // eo else if (thisElement.compareToIgnoreCase("datepart()") == 0)

               // all other 10-character functions are passed to the user-defined
               // calculate function
               else return (ipCalculateUserDefined(inEquation));

            } // eo case 10

            // 11-character functions
            case 11  :
            {

               // replicate() function
               if (thisElement.compareToIgnoreCase("replicate()") == 0)
               {

                  // get repetition
                  double thisCount = getDblVal(
                     inEquation.elementAt(1));

                  String lOperand = inEquation.elementAt(2);

                  // remove leading and trailing quotes from string literal
                  lOperand = lOperand.substring(1, lOperand.length() - 1);

                  // get new string literal
                  returnValue = "\"";

                  // The count is a double, so a fractional count rounds up: replicate('ab', 2.5)
                  // repeats three times, while 0 or a negative count gives "\"\"".
                  for (int i = 0; i < thisCount; i++)
                  {
                     returnValue += lOperand;
                  }

                  returnValue += '\"';

                  return (returnValue);

               } // eo if (thisElement.compareToIgnoreCase("replicate()")...

               // transform() function
               else if (thisElement.compareToIgnoreCase("transform()") == 0)
               {

                  // get format picture
                  String lOperand = inEquation.elementAt(1);

                  // format as number
                  returnValue = convertString(getDblVal(
                     inEquation.elementAt(2)),
                     lOperand.substring(3, lOperand.length() - 1).
                     trim());

                  return (returnValue);

               } // eo if (thisElement.compareToIgnoreCase("transform()")...

               // Round Down function
               else if (thisElement.compareToIgnoreCase("roundDown()") == 0)
               {
                  try
                  {
                     // roundDown(x, n) truncates toward zero, so roundDown(-1.239, 2) gives -1.23.
                     returnValue = convertString(round(
                        getDblVal(inEquation.elementAt(2)),
                        getIntVal(inEquation.elementAt(1)),
                        BigDecimal.ROUND_DOWN));

                     return (returnValue);

                  }
                  //-------------------------------------------------------
                  // Catch exceptions; parse errors will return empty result
                  //-------------------------------------------------------
                  catch (NumberFormatException inEx) { }

                  return (returnValue);

               } // eo if ("roundDown()".compareToIgnoreCase(thisElement) == 0)

               // all other 11-character functions are passed to the user-
               // defined calculate function
               else return (ipCalculateUserDefined(inEquation));

            } // eo case 11

            // all other function is calculated as a user-defined function
            default  :
               // Tokens of any other length, including multi-character names like "sum(" wrapped
               // as "sum()", go to the user-defined handler.
               return (ipCalculateUserDefined(inEquation));

         } // eo switch (thisElement.length())
      }
      //---------------------------------------------------------
      // Catch exceptions; parse errors will return empty result
      //---------------------------------------------------------
      catch (NumberFormatException inEx) { }

      return (returnValue);

   } // eo protected String ipCalculate(Vector)

   // get double value of a string; returns NaN for non-numerics
   public static final double getDblVal(String inString)
   {
      // do a case-sensitive comparison for operator symbolics (NaN, +Inf, -Inf)
      if (inString.equals(new String() + Double.POSITIVE_INFINITY))
      {
         return (Double.POSITIVE_INFINITY);
      }

      else if (inString.equals(new String() + Double.NEGATIVE_INFINITY))
      {
         return (Double.NEGATIVE_INFINITY);
      }

      else if (inString.equals(new String() + Double.NaN))
      {
         return (Double.NaN);
      }

      // try to convert string to double
      try
      {
         // Literals keep their delimiters and fail here, so "'5'" ends as NaN rather than 5.
         return (Double.valueOf(inString).doubleValue());

      }// eo try

      // operation failed...deal with localised numbers
      catch (Exception inEx)
      {
         try
         {
            // NumberFormat.parse reads the longest valid prefix, so "12abc" can still parse to 12
            // here.
            NumberFormat myNumberFormat = NumberFormat.getInstance();

            if (myNumberFormat instanceof DecimalFormat)
            {
               ((DecimalFormat)myNumberFormat).applyLocalizedPattern(
                  decimalFormat);

            }

            return (myNumberFormat.parse(inString).doubleValue());

         }// eo nested try

         // some error occured during parsing
         catch (Exception inEx1)
         {
            CawLog.logException(inEx1);
            return (Double.NaN);
         }

      } // eo catch (Exception inEx)

   } // eo public static final double getDblVal(String)

   // returns string representation of a calendar item
   public static final String 
      convertString(GregorianCalendar inCalendar)
   {
      return (convertString(inCalendar.getTime(),
         dateFormat));
   }

   // returns string representation of a date
   public static final String 
      convertString(Date inDate)
   {
      return (convertString(inDate, dateFormat));
   }

   // returns string representation of a calendar item
   public static final String 
      convertString(GregorianCalendar inCalendar,
      String inPicture)
   {
      return (convertString(inCalendar.getTime(), inPicture));
   }

   // returns the sum of two decimal strings
   public static final String 
      calcAddValue(String num1, String num2)
   {
	  BigDecimal big1 = new BigDecimal( num1 );
	  BigDecimal big2 = new BigDecimal( num2 );
	  return big1.add(big2).toString(); 
   }
   
   // returns the difference of two decimal strings
   public static final String 
      calcSubtractValue(String num1, String num2)
   {
	  BigDecimal big1 = new BigDecimal( num1 );
	  BigDecimal big2 = new BigDecimal( num2 );
	  return big1.subtract(big2).toString(); 
   }
   
   // returns the product of two decimal strings
   public static final String 
      calcMultiplyValue(String num1, String num2)
   {
	  BigDecimal big1 = new BigDecimal( num1 );
	  BigDecimal big2 = new BigDecimal( num2 );
	  return big1.multiply(big2).toString(); 
   }
   
   // returns the quotient to two decimal places
   public static final String 
      calcDivideValue(double num1, double num2)
   {
	  BigDecimal big1 = BigDecimal.valueOf(num1);
	  BigDecimal big2 = BigDecimal.valueOf(num2);
	  return big1.divide(big2,2, BigDecimal.ROUND_UP).toString(); 
   }

   // returns string representation of a date according to a format picture
   public static final String 
      convertString(Date inDate, String inPicture)
   {

      // if no format picture specified, return default Java parse
      if (inPicture.trim().length() == 0)
      {
         return (inDate.toString());

      }// eo if (inPicture.trim().length() == 0)

      else
      {
         SimpleDateFormat myDateFormat =
            (SimpleDateFormat)DateFormat.getDateInstance(
            DateFormat.MEDIUM, Locale.FRANCE);

         myDateFormat.applyPattern(inPicture);

         return (myDateFormat.format(inDate));

      }// eo else

   } // eo public String convertString(Date, String)

   // returns string representation of a integer
   public static final String 
      convertString(Integer inInt)
   {
      return (convertString(inInt.intValue()));
   }

   // returns string representation of a integer
   public static final String 
      convertString(Integer inInt, String inPicture)
   {
      return (convertString(inInt.intValue(), inPicture));
   }

   // returns string representation of a integer
   public static final String 
      convertString(int inInt)
   {
      return (convertString(inInt, integerFormat));
   }

   // returns string representation of a double precision number
   public static final String 
      convertString(Double inDouble)
   {
      return (convertString(inDouble.doubleValue()));
   }

   // returns string representation of a double precision number
   public static final String 
      convertString(Double inDouble, String inPicture)
   {
      return (convertString(inDouble.doubleValue(), inPicture));
   }

   // returns string representation of a double precision number
   public static final String 
      convertString(double inDouble)
   {
      return (convertString(inDouble, decimalFormat));
   }

   // returns string representation of a double precision number
   // using a thousand-separated variant of default format
   public static final String 
      convertSeparatedString(double inDouble)
   {
      return (convertString(inDouble, separatedDecimalFormat));
   }

   // returns string representation of a double precision number
   // using a thousand-separated variant of default format
   public static final String 
      convertSeparatedString(Double inDouble)
   {
      return (convertSeparatedString(inDouble.doubleValue()));
   }

   // returns string representation of a double precision number with
   // given decimal places
   public static final String 
      convertString(double inDouble, int inDecimalPlaces)
   {
      return (convertString(round(inDouble, inDecimalPlaces)));
   }

   // returns a double precision number as a string according to a format
   // picture
   public static final String
      convertString(double inDouble, String inPicture)
   {
      // validate the number first
      if (inDouble == Double.NEGATIVE_INFINITY ||
         inDouble == Double.POSITIVE_INFINITY ||
         Double.isNaN(inDouble))
      {
         return (new String() + inDouble);
      }

      // if no format picture specified, return default format
      if (inPicture.trim().length() == 0)
      {
         inPicture = decimalFormat;
      }

      // The pattern is applied as localized, so its separators must match the default locale, as
      // the patterns in this class do.
      NumberFormat myNumberFormat = NumberFormat.getInstance();

      if (myNumberFormat instanceof DecimalFormat)
      {
         ((DecimalFormat)myNumberFormat).applyLocalizedPattern(inPicture);
      }

      // The result is trimmed because padded patterns can produce surrounding spaces.
      return (myNumberFormat.format(inDouble).trim());

   } // eo convertString(double, String)

   /**
    * Rounds half-up and symmetrically: round(2.345, 2) gives 2.35 and round(-2.345, 2) gives
    * -2.35.
    */
   public static double round(
      double x,
      int deciplace)
   {
      return round(x, deciplace, BigDecimal.ROUND_HALF_UP);
   }

   public static double round(
      double x,
      int deciplace,
      int roundingMode)
   {
      // The sign is taken off first, so the first rounding step runs on a positive value.
      int neg_value = 1;

      if (x < 0)
      {
         neg_value = -1;
         x = Math.abs(x);
      }

      double returnVal = 0;

      try
      {
         // The first pass to deciplace + 6 digits rounds away the binary noise that
         // Double.toString can expose. The second pass then rounds the cleaned value to deciplace.
         // The sign is put back between the two passes.
         x = (neg_value * (new BigDecimal(Double.toString(x))).
            setScale(deciplace + 6, roundingMode).doubleValue());

         returnVal = (new BigDecimal(Double.toString(x))).
            setScale(deciplace, roundingMode).doubleValue();

      } catch (Exception e)
      {
         // On failure, such as a negative scale with a mode that cannot apply, the value is
         // printed and 0 is returned.
         System.out.println("MathLib.round : " + x + ", " + deciplace);
      }

      return returnVal;

   } // eo public static double round(double, int, int)

   /**
    * Called after an unrecognised token is pushed during evaluation. The stack is passed in, as
    * Stack extends Vector, so a subclass can replace that top value. The base version does
    * nothing.
    */
   protected void handleMissingResult(Vector<String> inResult) {
   }

   /**
    * Resolves date text to a Date. "GETDATE()", in any case, gives DateLib's current date. Text
    * containing a "yyyy/MM/dd HH:mm:ss" shaped substring is parsed with dateFormat. Other text goes to
    * DateLib.parseDate, and any failure is logged and gives new Date().
    */
   public static final Date getDate(String inString)
   {

      try
      {
    	  Pattern dateFormatPattern = Pattern.compile("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}");
    	  Matcher dateFormatMatcher = dateFormatPattern.matcher(inString);

         // get current date
         if (inString.toUpperCase().equals("GETDATE()"))
         {
        	 return DateLib.getCurDate();
         }
         
         else if (dateFormatMatcher.find())
         {
            return new SimpleDateFormat(dateFormat).parse(dateFormatMatcher.group());
         }
         else
         {
        	  return DateLib.parseDate(inString);
         }
      }

      catch (Exception inEx)
      {
         CawLog.logException(inEx);
         return (new Date());
      }

   } // eo public Date getDate(String)
   
   /**
    * Truncates toward zero: "2.9" gives 2 and "-2.9" gives -2. +Infinity and NaN give
    * Integer.MAX_VALUE, -Infinity gives Integer.MIN_VALUE, and unparseable text is printed and
    * gives 0.
    */
   public static final int getIntVal(String inString)
   {

      // do a case-sensitive comparison for operator symbolics (NaN, +Inf, -Inf)
      if (inString.equals(new String() + Double.POSITIVE_INFINITY))
      {
         return (Integer.MAX_VALUE);
      }

      else if (inString.equals(new String() + Double.NEGATIVE_INFINITY))
      {
         return (Integer.MIN_VALUE);
      }

      else if (inString.equals(new String() + Double.NaN))
      {
         return (Integer.MAX_VALUE);
      }

      // try to convert string to double
      try
      {
         return (Double.valueOf(inString).intValue());

      }// eo double try

      // operation failed
      catch (Exception inEx)
      {
         System.out.println("InfixToPostfix.getIntVal(): inString = "+inString);
      }
      return 0;

   } // eo getIntVal(String)

   /**
    * Generates a String internal date from a GregorianCalendar object
    *
    */
   protected static String ipCalendarToDate(GregorianCalendar myCalendar) {
      // format as internal date literal
      return "{" + new SimpleDateFormat(udfDatePartFormat).format(myCalendar.getTime()) +
         '}';
   }

   /**
    * Generates a String internal date from a GregorianCalendar object
    *
    */
   protected static String ipCalendarToSecond(GregorianCalendar
                                              myCalendar) {
      // format as internal date-time literal
      return "{" + new SimpleDateFormat(dateFormat).format(myCalendar.getTime()) + '}';
   }

   /**
    * calculates difference between two dates
    *
    */
   public static int ipDateDifference(GregorianCalendar inLCalendar,
                                      GregorianCalendar inRCalendar) {
      // clone lCalendar and rCalendar to avoid shallow copy effect
      GregorianCalendar lCalendar = (GregorianCalendar)inLCalendar.clone();
      GregorianCalendar rCalendar = (GregorianCalendar)inRCalendar.clone();

      // order the dates so that the date difference is positive
      boolean myNegate = false;

      // The walk only goes forward, so the later date becomes lCalendar.
      if (lCalendar.before(rCalendar)) {
         GregorianCalendar myTempDate = lCalendar;
         lCalendar = rCalendar;
         rCalendar = myTempDate;
         myNegate = true;
      }

      // step lCalendar back from 29 February
      int myDateDifference = 0;

      if (lCalendar.get(GregorianCalendar.DAY_OF_MONTH) == 29 &&
          lCalendar.get(GregorianCalendar.MONTH) == GregorianCalendar.FEBRUARY &&
          lCalendar.get(GregorianCalendar.DAY_OF_MONTH) != rCalendar.get(
          GregorianCalendar.DAY_OF_MONTH) &&
          lCalendar.get(GregorianCalendar.MONTH) != rCalendar.get(
          GregorianCalendar.MONTH) &&
          lCalendar.get(GregorianCalendar.YEAR) != rCalendar.get(
          GregorianCalendar.YEAR)) {
         myDateDifference++;
         lCalendar.add(GregorianCalendar.DAY_OF_MONTH, -1);
      }

      // step rCalendar to date of lCalendar
      int myLCalendarDate = lCalendar.get(GregorianCalendar.DAY_OF_MONTH);

      // Steps one day at a time until the day of month matches, crossing month ends as needed.
      while (rCalendar.get(GregorianCalendar.DAY_OF_MONTH) != myLCalendarDate) {
         myDateDifference++;
         rCalendar.add(GregorianCalendar.DAY_OF_MONTH, 1);
      }

      // step rCalendar to month of lCalendar
      int myLCalendarMonth = lCalendar.get(GregorianCalendar.MONTH);

      // Adds the length of each month passed while stepping toward the target month, using the
      // leap-year check for February.
      while (rCalendar.get(GregorianCalendar.MONTH) != myLCalendarMonth) {
         switch (rCalendar.get(GregorianCalendar.MONTH)) {
            // Jan. Mar, May, Jul, Aug, Oct., Dec.
            case GregorianCalendar.JANUARY :
            case GregorianCalendar.MARCH :
            case GregorianCalendar.MAY :
            case GregorianCalendar.JULY :
            case GregorianCalendar.AUGUST :
            case GregorianCalendar.OCTOBER :
            case GregorianCalendar.DECEMBER :
               myDateDifference += 31;
               break;
            // Feb.
            case GregorianCalendar.FEBRUARY :

               // is this a leap year?
               if (rCalendar.isLeapYear(rCalendar.get(GregorianCalendar.YEAR))) {
                  myDateDifference += 29;
               }

               else
                   myDateDifference += 28;

               break;
            // Apr, Jun, Sep, Nov
            case GregorianCalendar.APRIL :
            case GregorianCalendar.JUNE :
            case GregorianCalendar.SEPTEMBER :
            case GregorianCalendar.NOVEMBER :
               myDateDifference += 30;
               break;
         } // eo switch

         rCalendar.add(GregorianCalendar.MONTH, 1);
      }

      // step rCalendar to year of lCalendar
      int myLCalendarYear = lCalendar.get(GregorianCalendar.YEAR);

      // Counts whole years. A step that starts in January or February includes that year's
      // February, so it checks the current year. Later starts include the next February, so the
      // year is advanced before the check.
      while (rCalendar.get(GregorianCalendar.YEAR) < myLCalendarYear) {
         switch (rCalendar.get(GregorianCalendar.MONTH)) {
            case GregorianCalendar.JANUARY :
            case GregorianCalendar.FEBRUARY :
               myDateDifference +=
                     (rCalendar.isLeapYear(
                      rCalendar.get(GregorianCalendar.YEAR)) ? 366 : 365);
               rCalendar.add(GregorianCalendar.YEAR, 1);
               break;

            default :
               rCalendar.add(GregorianCalendar.YEAR, 1);
               myDateDifference +=
                     (rCalendar.isLeapYear(
                      rCalendar.get(GregorianCalendar.YEAR)) ? 366 : 365);
         }
      }

      // return final result
      return ((myNegate ? -1 : 1) * myDateDifference);
   }

   /**
    * returns boolean true if unequal operands have unequal values
    */
   private static String ipUnequal(String lOperand, String rOperand) {
      // check for string literal
      if (lOperand.charAt(0) == '"' || lOperand.charAt(0) == '\'') {
         // if right side is also a string literal
         if (rOperand.charAt(0) == '"' || rOperand.charAt(0) == '\'') {
            // compare string literals
            return (!lOperand.substring(1, lOperand.length() - 1).equals(rOperand.substring(
               1, rOperand.length() - 1))) ? "true" : "false";
         }

         else {
            // compare string literals
            return (!lOperand.substring(1, lOperand.length() - 1).equals(rOperand)) ?
               "true" : "false";
         }
      } // eo if (lOperand.charAt(0) == '"' || ...

      // check for right string literal
      else if (rOperand.charAt(0) == '"' || rOperand.charAt(0) == '\'') {
         // compare string literals
         return (!lOperand.equals(rOperand.substring(1,
            rOperand.length() - 1))) ? "true" : "false";
      } // eo else if (rOperand.charAt(0) == '"' || ...

      // is left side a date literal?
      else if (lOperand.charAt(0) == '{') {
         // extract left side date
         lOperand = lOperand.substring(1, lOperand.length() - 1);

         // get left side date
         GregorianCalendar lCalendar = new GregorianCalendar();
         lCalendar.setTime(getDate(lOperand));

         // remove time component
         lCalendar.set(GregorianCalendar.HOUR, 0);
         lCalendar.set(GregorianCalendar.MINUTE, 0);
         lCalendar.set(GregorianCalendar.SECOND, 0);
         lCalendar.set(GregorianCalendar.MILLISECOND, 0);

         // extract right side date
         rOperand = rOperand.substring(1, rOperand.length() - 1);

         // get right side date
         GregorianCalendar rCalendar = new GregorianCalendar();
         rCalendar.setTime(getDate(rOperand));

         // remove time component
         rCalendar.set(GregorianCalendar.HOUR, 0);
         rCalendar.set(GregorianCalendar.MINUTE, 0);
         rCalendar.set(GregorianCalendar.SECOND, 0);
         rCalendar.set(GregorianCalendar.MILLISECOND, 0);

         // compare dates
         return (!lCalendar.equals(rCalendar)) ? "true" : "false";
      } // eo else if (lOperand.charAt(0) == '{')

      // compare numeric values
      else {
         return (getDblVal(lOperand) != getDblVal(rOperand)) ? "true" : "false";
      } // eo else
   } // eo private static String ipUnequal(String, String)

   /** calculates a user-defined function
    *
    */
   protected String ipCalculateUserDefined(Vector<String> inEquation) {
      // Rebuilds a call text for an unknown function: index 1 holds the last argument, so walking
      // down from the top index restores the source order. For example, [f(, c, b, a] gives "(f(,
      // a, b, c)".
      String returnValue = "(" + inEquation.elementAt(0);

      // add arguments in reverse order
      for (int i = inEquation.size() - 1; i > 0; i--) {
         returnValue = returnValue + ", " + inEquation.elementAt(i);
      }

      returnValue += ")";
      return (returnValue);
   } // eo protected String ipCalculateUserDefined(Vector)

   /**
    * returns the result of an inline IF calculation
    *
    */
   private static String ipIif(Vector<String> inEquation) {
      // Index 3 is the condition, index 2 the value if true, index 1 the value if false. Only
      // "true", in any case, selects index 2.
      return (inEquation.elementAt(3).compareToIgnoreCase("true") == 0) ?
         inEquation.elementAt(2) : inEquation.
         elementAt(1);
   }

   /**
    * returns the left-side and right-side stripped of insignificant
    * spaces
    *
    */
   private static String ipAlltrim(String inString) {
      // Inputs shorter than two characters cannot hold both delimiters and give the empty literal.
      // Others are trimmed inside their delimiters and re-wrapped in double quotes.
      if (inString.length() < 2) {
         return "\"\"";
      }

      return ("\"" + inString.substring(1, inString.length() - 1).trim() + '"');
   }

   /**
    * get the difference between two dates in a particular unit
    *
    *
    * @param fromDate GregorianCalendar start date
    * @param toDate GregorianCalendar end date
    * @param field field to compare (Calendar.DATE, Calendar.MONTH, Calendar.YEAR)
    *
    * @return difference from fromDate to toDate in the given unit
    */
   public static double getDateDiff(GregorianCalendar fromDate,
                                    GregorianCalendar toDate, int field) {
      GregorianCalendar smallDate = null;
      GregorianCalendar largeDate = null;
      double datediff = 0.0D;

      if (fromDate.before(toDate)) {

         smallDate = fromDate;
         largeDate = toDate;
      } else {
         smallDate = fromDate;
         largeDate = toDate;

      }

      switch (field) {

         case Calendar.YEAR:
            datediff = ConvertLib.toDouble(largeDate.get(Calendar.YEAR) -
                                           smallDate.get(Calendar.YEAR));
            break;

         case Calendar.MONTH:
            datediff = ConvertLib.toDouble( (largeDate.get(Calendar.YEAR) -
                                            smallDate.get(Calendar.YEAR)) *
                                           12);

            if (largeDate.get(Calendar.MONTH) > smallDate.get(Calendar.MONTH)) {

               datediff += largeDate.get(Calendar.MONTH) -
                  smallDate.get(Calendar.MONTH);
            } else if (largeDate.get(Calendar.MONTH) <
                       smallDate.get(Calendar.MONTH)) {

               datediff -= smallDate.get(Calendar.MONTH) -
                  largeDate.get(Calendar.MONTH);

            }

            break;

         case Calendar.DATE:
            // The millisecond gap is divided as a long, so partial days are already dropped before
            // Math.ceil: a 36-hour gap gives 1.
            datediff = ConvertLib.toDouble( (largeDate.getTime().getTime() -
                                             smallDate.getTime().getTime()) / (1000 * 60 * 60 * 24));
            datediff = Math.ceil(datediff);
            break;

         default:
            break;

      }

      return datediff;

   }

}
