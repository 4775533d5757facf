package org.norbevik.lexer;

/**
 * Thrown by TokenManager.getNextToken when no token matches the input.
 */
public class ParseException extends RuntimeException
{
   public final int line;
   public final int column;

   /**
    * @param eofSeen      whether the input ended at the error
    * @param lexState     the lexical state the lexer was in
    * @param line         line of the error
    * @param column       column of the error
    * @param errorAfter   the text read before the offending character
    * @param currentChar  the offending character
    * @param reason       0 for a lexical error
    */
   public ParseException(boolean eofSeen, int lexState, int line, int column, String errorAfter, char currentChar, int reason)
   {
      super("Lexical error at line " + line + ", column " + column + ".  Encountered: "
            + (eofSeen ? "<EOF>" : "\"" + escape(String.valueOf(currentChar)) + "\" (" + (int) currentChar + ")")
            + " after \"" + escape(errorAfter) + "\"");
      this.line = line;
      this.column = column;
   }

   static String escape(String text)
   {
      StringBuilder escaped = new StringBuilder();
      for (char c : text.toCharArray())
      {
         switch (c)
         {
            case '\n': escaped.append("\\n"); break;
            case '\r': escaped.append("\\r"); break;
            case '\t': escaped.append("\\t"); break;
            case '"': escaped.append("\\\""); break;
            case '\\': escaped.append("\\\\"); break;
            default: escaped.append(c);
         }
      }
      return escaped.toString();
   }
}
