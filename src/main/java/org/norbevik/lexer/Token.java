package org.norbevik.lexer;

/**
 * One token: its kind (an index into TokenManager.tokenImage), its text and where it stands.
 * Lines and columns count from 1; the end position is that of the token's last character.
 */
public class Token
{
   public int kind;
   public String image;
   public int beginLine;
   public int beginColumn;
   public int endLine;
   public int endColumn;

   public static Token newToken(int kind, String image)
   {
      Token token = new Token();
      token.kind = kind;
      token.image = image;
      return token;
   }

   @Override
   public String toString()
   {
      return image;
   }
}
