/*
 * Runs TokenManager over StringCharStream text and checks the tokens it yields: their images,
 * numeric kinds and 1-based positions, the token for an unknown character, and what happens at the
 * end of input. lex() collects tokens up to, but not including, the first EOF token.
 */
package org.norbevik.lexer;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TokenManagerTest {

    private static List<Token> lex(String text) {
        TokenManager tokenManager = new TokenManager(new StringCharStream(text));
        List<Token> tokens = new ArrayList<>();
        for (Token token = tokenManager.getNextToken(); token.kind != Constants.EOF; token = tokenManager.getNextToken())
            tokens.add(token);
        return tokens;
    }

    private static String images(List<Token> tokens) {
        StringBuilder text = new StringBuilder();
        for (Token token : tokens)
            text.append(token.image).append(' ');
        // trim drops the space appended after the last image, and it gives "" when there are no
        // tokens.
        return text.toString().trim();
    }

    @Test
    public void lexesOperatorsNumbersAndNamesByLongestMatch() {
        List<Token> tokens = lex("2*(CH1+CH2) <= 3.5 --> 1 < - -/> </- <-> (+) ( + [x] @~ ~");
        assertEquals("2 * ( CH1 + CH2 ) <= 3.5 --> 1 < - -/> </- <-> (+) ( + [ x ] @~ ~", images(tokens));
        // There is one kind per token, in order. The numbers 2, 3.5 and 1 all get 45, and the
        // names CH1, CH2 and x get 46.
        int[] kinds = {45, 15, 11, 46, 13, 46, 12, 26, 45, 33, 45, 25, 14, 35, 36, 38, 41, 11, 13, 48, 46, 49, 32, 31};
        for (int i = 0; i < kinds.length; i++)
            assertEquals(tokens.get(i).image, kinds[i], tokens.get(i).kind);
        Token lessEqual = tokens.get(7);
        assertEquals(1, lessEqual.beginLine);
        // "2*(CH1+CH2) " is 12 characters, so "<=" begins at column 13 and ends at 14. Columns are
        // 1-based and the end column is inclusive.
        assertEquals(13, lessEqual.beginColumn);
        assertEquals(14, lessEqual.endColumn);
    }

    @Test
    public void unknownCharacterBecomesKind51AtItsPosition() {
        List<Token> tokens = lex("a +\n  \u00e9b");
        Token unknown = tokens.get(2);
        assertEquals(51, unknown.kind);
        assertEquals("\u00e9", unknown.image);
        assertEquals(2, unknown.beginLine);
        assertEquals(3, unknown.beginColumn);
        // Lexing goes on normally after the unknown character.
        assertEquals("b", tokens.get(3).image);
    }

    @Test
    public void endOfInputGivesEofTokensRepeatedly() {
        TokenManager tokenManager = new TokenManager(new StringCharStream("x  \t\r\n"));
        assertEquals("x", tokenManager.getNextToken().image);
        // Trailing spaces, a tab and \r\n yield no token, and every call after the end of input
        // keeps returning EOF.
        assertEquals(Constants.EOF, tokenManager.getNextToken().kind);
        assertEquals(Constants.EOF, tokenManager.getNextToken().kind);
        assertEquals(Constants.EOF, new TokenManager(new StringCharStream("")).getNextToken().kind);
    }
}
