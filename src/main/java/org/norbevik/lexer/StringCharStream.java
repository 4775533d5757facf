package org.norbevik.lexer;

import java.io.IOException;

/**
 * A CharStream over a String. Lines and columns count from 1; a tab counts as one column.
 */
public class StringCharStream implements CharStream
{
   private final String text;
   private final int[] lines;
   private final int[] columns;
   /** Index of the last character read, -1 before the first. */
   private int position = -1;
   private int tokenBegin;

   public StringCharStream(String text)
   {
      this.text = text;
      lines = new int[text.length()];
      columns = new int[text.length()];
      int line = 1;
      int column = 0;
      for (int i = 0; i < text.length(); i++)
      {
         char c = text.charAt(i);
         column++;
         lines[i] = line;
         columns[i] = column;
         // "\r\n" ends one line, as do a lone '\r' and a lone '\n'.
         if (c == '\n' || (c == '\r' && (i + 1 == text.length() || text.charAt(i + 1) != '\n')))
         {
            line++;
            column = 0;
         }
      }
   }

   @Override
   public char readChar() throws IOException
   {
      if (position + 1 >= text.length())
         throw new IOException("end of input");
      return text.charAt(++position);
   }

   @Override
   public char beginToken() throws IOException
   {
      char c = readChar();
      tokenBegin = position;
      return c;
   }

   @Override
   public void backup(int amount)
   {
      position -= amount;
   }

   @Override
   public String getImage()
   {
      return text.substring(tokenBegin, position + 1);
   }

   @Override
   public int getBeginLine()
   {
      return lines.length == 0 ? 1 : lines[Math.min(tokenBegin, lines.length - 1)];
   }

   @Override
   public int getBeginColumn()
   {
      return columns.length == 0 ? 0 : columns[Math.min(tokenBegin, columns.length - 1)];
   }

   @Override
   public int getEndLine()
   {
      return position < 0 ? 1 : lines[Math.min(position, lines.length - 1)];
   }

   @Override
   public int getEndColumn()
   {
      return position < 0 ? 0 : columns[Math.min(position, columns.length - 1)];
   }
}
