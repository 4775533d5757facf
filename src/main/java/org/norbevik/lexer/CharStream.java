package org.norbevik.lexer;

import java.io.IOException;

/**
 * The characters TokenManager reads, with the position of each. readChar and beginToken throw
 * IOException at the end of input.
 */
public interface CharStream
{
   /** Reads the next character. */
   char readChar() throws IOException;

   /** Reads the next character and marks it as the first of a new token. */
   char beginToken() throws IOException;

   /** Steps back over the last amount characters read; they are read again next. */
   void backup(int amount);

   /** The text from the start of the token to the last character read. */
   String getImage();

   int getBeginLine();

   int getBeginColumn();

   int getEndLine();

   int getEndColumn();
}
