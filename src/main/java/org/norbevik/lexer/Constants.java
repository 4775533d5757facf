package org.norbevik.lexer;

/**
 * Token kinds and lexical states shared by the lexer's classes. The images of the fixed operators
 * are in TokenManager.tokenImage, indexed by kind.
 */
public interface Constants
{
   /** End of input. */
   int EOF = 0;

   /** The only lexical state. */
   int DEFAULT = 0;
}
