/*
 * Turns characters read from a CharStream into Token objects, throwing ParseException when no
 * token can be matched. getNextToken skips whitespace, then calls moveStartDfa. moveStartDfa
 * matches fixed one- to three-character operators through direct switches, and moveOperatorDfa and
 * moveOperatorDfa2 narrow a bit set of still-possible operators. Anything longer or pattern-based
 * goes to runNfa, a state-set simulation. Every matcher writes the best match so far into the
 * shared matchedKind and matchedLength fields and returns how many characters it read, so
 * getNextToken can push back any overshoot before makeToken builds the token. runNfa keeps its
 * state set in stack, whose two 72-entry halves alternate as current and next sets, and uses round
 * and addedInRound to drop duplicate states within one step.
 */
package org.norbevik.lexer;

import java.io.IOException;
import java.io.PrintStream;

/**
 * Kind and lexical-state names used unqualified here, such as EOF and DEFAULT, come through the
 * implemented Constants interface.
 */
public class TokenManager implements Constants
{
   /**
    * Flat table of NFA state ids read by addStates and addStateRange. A caller passes an index
    * range, and each entry in that range is pushed as a state; for example, addStateRange(0, 3)
    * pushes states 46, 43, 47 and 21.
    */
   static final int[] nextStates = {
      46, 43, 47, 21, 23, 24, 29, 28, 62, 64, 
      66, 67, 69, 71, 58, 60, 49, 50, 51, 53, 
      55, 38, 41, 22, 23, 24, 28, 29, 30, 
   };
   /**
    * Indexed by token kind. A non-null entry is the fixed text of that kind, and makeToken uses it
    * instead of the stream text; for example, entry 34 is "<--". A null entry makes makeToken take
    * the text from the stream.
    */
   public static final String[] tokenImage = {
      "", null, null, null, null, null, null, null, null, null, 
      null, "(", ")", "+", "-", "*", "/", "^", "#", "!", 
      ",", ";", null, null, null, "<", "<=", ">", ">=", 
      null, null, "~", "@~", "-->", "<--", "-/>", "</-", null, "<->", 
      null, null, "(+)", null, null, null, null, null, null, 
      "[", "]", null, null, 
   };
   /**
    * There is a single lexical state, so lexState never selects a different table.
    */
   public static final String[] lexStateNames = {
      "DEFAULT", 
   };
   /**
    * One bit per token kind, 64 kinds per long, indexed as getNextToken does with kind >> 6 and
    * kind & 63. A set bit means a match of that kind is returned; a clear bit means the match is
    * dropped and scanning continues.
    */
   static final long[] validKinds = {
      4477211348301825L, 
   };
   static final long[] skipKinds = {
      30L, 
   };
   /**
    * Index of the next free slot in stack. runNfa starts it at 72 so that successors of the first
    * step land in the upper half.
    */
   int stackSize;
   /**
    * Step counter for runNfa. addState pushes a state only when addedInRound for that state
    * differs from round, so a state is added at most once per step.
    */
   int round;
   /**
    * Zero-based position of the last character of the best match so far, so the match is
    * matchedLength + 1 characters long. EOF uses -1.
    */
   int matchedLength;
   /**
    * Kind of the best match so far; Integer.MAX_VALUE means nothing has matched yet.
    */
   int matchedKind;
/**
 * The character most recently read. Each matcher reads the next character into this field before
 * dispatching on it, and the error path in getNextToken reports it.
 */
protected char currentChar;
   public PrintStream debugStream = System.out;
   /**
    * Passed to ParseException when no token matches.
    */
   int lexState = DEFAULT;
   int unusedCounter = 0;
   /**
    * For each of the 72 state ids, the round in which addState last pushed it.
    */
   private final int[] addedInRound = new int[72];
   /**
    * Two halves of 72 slots each. During a step, runNfa pops the current states from one half and
    * pushes next states into the other, then the halves trade roles.
    */
   private final int[] stack = new int[144];
   protected CharStream inputStream;
/**
 * Only stores the stream; no character is read until getNextToken runs.
 */
public TokenManager(CharStream charStream)
{
   inputStream = charStream;
}
   /**
    * Records kindToUse as a match ending at index pos and returns pos + 1, the number of
    * characters read. For example, '#' arrives as stopAt(0, 18), giving kind 18 and a count of 1.
    */
   private int stopAt(int pos, int kindToUse)
{
   matchedKind = kindToUse;
   matchedLength = pos;
   return pos + 1;
}
   /**
    * Records a match of kindToUse ending at pos, then reads one more character and continues in
    * the NFA from stateId, because a longer token can begin with this one. If the read fails, the
    * recorded match stands and pos + 1 is returned. For example, with input "++", the first '+'
    * comes in as stopAtNext(0, 13, 72). runNfa(72, 1) then sees the second '+', and state 72
    * records kind 50 with matchedLength 1, returning 2.
    */
   private int stopAtNext(int pos, int kindToUse, int stateId)
{
   matchedKind = kindToUse;
   matchedLength = pos;
   try
   {
      currentChar = inputStream.readChar();
   }
   catch (IOException e)
   {
      return pos + 1;
   }
   return runNfa(stateId, pos + 1);
}
   // Picks the NFA start state for a partially matched operator, or -1 if none applies.
   private final int nextStateFromMask(int stateId, long activeBits)
{
   // stateId is the index of the last character read: 0 when called from moveOperatorDfa, 1 when
   // called from moveOperatorDfa2. Each test looks for a still-possible operator bit in activeBits
   // and returns the NFA state from which that prefix can go on, or -1.
   switch (stateId)
   {
      case 0:
         if ((0x1000000000000L & activeBits) != 0L)
            return 58;
         if ((0x80000000L & activeBits) != 0L)
            return 62;
         if ((0x10000L & activeBits) != 0L)
            return 16;
         if ((0x2000L & activeBits) != 0L)
            return 72;
         if ((0x100000000L & activeBits) != 0L)
         {
            // Also records kind 42 for the single character read so far, leaving matchedLength
            // unchanged. This is how a lone '@' that is not followed by '~' still gets a kind.
            matchedKind = 42;
            return 49;
         }
         if ((0x5406000000L & activeBits) != 0L)
            return 3;
         if ((0xa00004000L & activeBits) != 0L)
            return 73;
         if ((0x80000L & activeBits) != 0L)
            return 5;
         break;
      case 1:
         // Records kind 50 spanning two characters without choosing a state, so the caller's NFA
         // run starts from -1.
         if ((0x200000000L & activeBits) != 0L)
         {
            matchedKind = 50;
            matchedLength = 1;
         }
         break;
      default :
         break;
   }
   // When -1 reaches runNfa, it matches no case, so runNfa ends after one step and returns stateId
   // + 2, keeping whatever match is already recorded.
   return -1;
}
   /**
    * Called after the first character of a possible multi-character operator. Each bit position in
    * activeBits equals a token kind still possible; for example, bit 26 (0x4000000L) guards
    * stopAt(1, 26), the "<=" entry in tokenImage.
    */
   private int moveOperatorDfa(long activeBits)
{
   try
   {
      currentChar = inputStream.readChar();
   }
   catch (IOException e)
   {
      // At end of input, the kind set by moveStartDfa stays, nextStateFromMask may record a
      // fallback kind, and one character is reported as read.
      nextStateFromMask(0, activeBits);
   return 1;
   }
   switch (currentChar)
   {
      // '+', '-' and '/' as second characters pass moveOperatorDfa2 the set of operators with that
      // second character. For example, '(' starts with bit 41, '+' keeps bit 41, and then ')' in
      // moveOperatorDfa2 ends "(+)" as kind 41 with 3 characters read.
      case 43:
         return moveOperatorDfa2(activeBits, 0x20000000000L);
      case 45:
         return moveOperatorDfa2(activeBits, 0x4600000000L);
      case 47:
         return moveOperatorDfa2(activeBits, 0x1800000000L);
      // '=' completes "<=" or ">=" when that kind is still in the set.
      case 61:
         if ((0x4000000L & activeBits) != 0L)
            return stopAt(1, 26);
         else if ((0x10000000L & activeBits) != 0L)
            return stopAt(1, 28);
         break;
      case 126:
         if ((0x100000000L & activeBits) != 0L)
            return stopAt(1, 32);
         break;
      default :
         break;
   }
   // No fixed operator completed at the second character, so the NFA takes over from position 1
   // using the state that nextStateFromMask picks.
   return nextStateAfter(0, activeBits);
}
   /**
    * activeBits2 lists the operators whose second character is the one just read. Its intersection
    * with activeBits0 is the set still possible, and an empty intersection hands the scan to the
    * NFA at once. For example, after '<' (bits 26, 34, 36, 38), reading '-' leaves bits 34 and 38.
    * A second '-' then reaches stopAt(2, 34), so "<--" is kind 34 with 3 characters read.
    */
   private int moveOperatorDfa2(long activeBits0, long activeBits2)
{
   long activeBits1;
   if ((activeBits1 = activeBits2 & activeBits0) == 0L)
      return nextStateAfter(0, activeBits0);
   try
   {
      currentChar = inputStream.readChar();
   }
   catch (IOException e)
   {
      nextStateFromMask(1, activeBits1);
   // At end of input after two characters, 2 is reported as read.
   return 2;
   }
   switch (currentChar)
   {
      case 41:
         if ((0x20000000000L & activeBits1) != 0L)
            return stopAt(2, 41);
         break;
      case 45:
         if ((0x400000000L & activeBits1) != 0L)
            return stopAt(2, 34);
         else if ((0x1000000000L & activeBits1) != 0L)
            return stopAt(2, 36);
         break;
      case 62:
         if ((0x200000000L & activeBits1) != 0L)
            return stopAt(2, 33);
         else if ((0x800000000L & activeBits1) != 0L)
            return stopAt(2, 35);
         else if ((0x4000000000L & activeBits1) != 0L)
            return stopAt(2, 38);
         break;
      default :
         break;
   }
   // The third character completed nothing, so the NFA resumes at position 2.
   return nextStateAfter(1, activeBits1);
}
   /**
    * Pushes state i into the next half unless it was already pushed in this round. This keeps the
    * next set free of repeats, so a state is not processed twice for one character.
    */
   private void addState(int i)
{
   if (addedInRound[i] != round)
   {
      stack[stackSize++] = i;
      addedInRound[i] = round;
   }
}
   // Runs the NFA from the given state; returns the position after the last character read.
   private int runNfa(int initialStateId, int currentPosition)
{
   // The initial state sits alone in slot 0 of the lower half, bounded by curSeq 1 and prevSeq 0.
   // Setting stackSize to 72 sends the next states to the upper half.
   stackSize = 72;
   stack[0] = initialStateId;
   // Holds the lowest kind accepted at the current character. Every accept is written as "if
   // (candidateKind > k)", so when several patterns end on the same character, the lower kind
   // wins.
   int candidateKind = Integer.MAX_VALUE;
   int prevSeq = 0;
   int curSeq = 1;
   for (;;)
   {
      // Starts a new round so that addState marks from the previous character no longer count.
      // resetRounds runs before the counter could overflow.
      if (++round == Integer.MAX_VALUE)
         resetRounds();
      char ch = currentChar;
      // The three branches split characters into below 64, 64 to 127 and the rest. Each of the
      // first two builds a one-bit mask of the character within a 64-bit class word. The last has
      // no transitions, so the step ends with an empty set.
      if (ch < 64)
      {
         long charMask = 1L << ch;
         // Pops states from curSeq down to prevSeq. Each state tests currentChar and pushes its
         // successors into the other half.
         do
         {
            switch (stack[--curSeq])
            {
               case 0:
                  if ((0x3fe000000000000L & charMask) != 0L)
                  {
                     if (candidateKind > 45)
                        candidateKind = 45;
                     addStateRange(0, 3);
                  }
                  else if ((0x8c00c09800000000L & charMask) != 0L)
                  {
                     if (candidateKind > 42)
                        candidateKind = 42;
                  }
                  else if (currentChar == 48)
                  {
                     if (candidateKind > 45)
                        candidateKind = 45;
                     addTwoStates(43, 21);
                  }
                  else if (currentChar == 45)
                     addTwoStates(33, 32);
                  else if (currentChar == 43)
                     addTwoStates(32, 33);
                  else if (currentChar == 38)
                     stack[stackSize++] = 14;
                  else if (currentChar == 33)
                     stack[stackSize++] = 5;
                  else if (currentChar == 60)
                     stack[stackSize++] = 3;
                  else if (currentChar == 61)
                     stack[stackSize++] = 1;
                  // This chain is independent of the one above, because one character can both
                  // complete a pattern and start another from state 0.
                  if (currentChar == 48)
                     stack[stackSize++] = 19;
                  else if (currentChar == 47)
                     stack[stackSize++] = 16;
                  else if (currentChar == 38)
                  {
                     if (candidateKind > 30)
                        candidateKind = 30;
                  }
                  else if (currentChar == 61)
                  {
                     if (candidateKind > 22)
                        candidateKind = 22;
                  }
                  break;
               case 1:
                  if (currentChar == 61 && candidateKind > 22)
                     candidateKind = 22;
                  break;
               case 2:
                  if (currentChar == 61)
                     stack[stackSize++] = 1;
                  break;
               case 49:
                  if (currentChar == 62)
                     stack[stackSize++] = 54;
                  else if (currentChar == 60)
                     stack[stackSize++] = 52;
                  else if (currentChar == 38)
                  {
                     if (candidateKind > 40)
                        candidateKind = 40;
                  }
                  break;
               case 52:
                  if (currentChar == 60 && candidateKind > 40)
                     candidateKind = 40;
                  break;
               case 53:
                  if (currentChar == 60)
                     stack[stackSize++] = 52;
                  break;
               case 59:
                  if (currentChar == 37)
                     addState(57);
                  break;
               case 62:
                  if (currentChar == 47)
                     stack[stackSize++] = 65;
                  else if (currentChar == 38)
                     stack[stackSize++] = 63;
                  else if (currentChar == 61)
                  {
                     if (candidateKind > 24)
                        candidateKind = 24;
                  }
                  if (currentChar == 38)
                  {
                     if (candidateKind > 37)
                        candidateKind = 37;
                  }
                  break;
               case 63:
                  if (currentChar == 38)
                  {
                     if (candidateKind > 37)
                        candidateKind = 37;
                  }
                  break;
               case 66:
                  if (currentChar == 47)
                     stack[stackSize++] = 65;
                  break;
               case 14:
               case 13:
                  if (currentChar == 38)
                  {
                     if (candidateKind > 30)
                        candidateKind = 30;
                  }
                  break;
               case 15:
                  if (currentChar == 38)
                     stack[stackSize++] = 14;
                  break;
               case 64:
                  if (currentChar == 38)
                     stack[stackSize++] = 63;
                  break;
               case 70:
                  if (currentChar == 47)
                  {
                     if (candidateKind > 39)
                        candidateKind = 39;
                  }
                  break;
               case 72:
                  if (currentChar == 45)
                  {
                     if (candidateKind > 50)
                        candidateKind = 50;
                  }
                  else if (currentChar == 43)
                  {
                     if (candidateKind > 50)
                        candidateKind = 50;
                  }
                  break;
               case 73:
                  if (currentChar == 43)
                  {
                     if (candidateKind > 50)
                        candidateKind = 50;
                  }
                  else if (currentChar == 45)
                  {
                     if (candidateKind > 50)
                        candidateKind = 50;
                  }
                  break;
               case 18:
                  if ((0x8c00c09800000000L & charMask) != 0L)
                  {
                     if (candidateKind > 42)
                        candidateKind = 42;
                  }
                  break;
               case 3:
                  if (currentChar == 62)
                  {
                     if (candidateKind > 24)
                        candidateKind = 24;
                  }
                  break;
               case 4:
                  if (currentChar == 60)
                     stack[stackSize++] = 3;
                  break;
               case 33:
                  if (currentChar == 45)
                  {
                     if (candidateKind > 50)
                        candidateKind = 50;
                  }
                  break;
               case 5:
                  if (currentChar == 61)
                  {
                     if (candidateKind > 24)
                        candidateKind = 24;
                  }
                  break;
               case 34:
                  if (currentChar == 45)
                     addTwoStates(33, 32);
                  break;
               case 6:
                  if (currentChar == 33)
                     stack[stackSize++] = 5;
                  break;
               case 20:
                  if ((0x3ff000000000000L & charMask) == 0L)
                     break;
                  if (candidateKind > 45)
                     candidateKind = 45;
                  addTwoStates(20, 21);
                  break;
               case 36:
                  if (currentChar == 43)
                  {
                     if (candidateKind > 47)
                        candidateKind = 47;
                  }
                  break;
               case 22:
                  if ((0x280000000000L & charMask) != 0L)
                     addStates(4, 5);
                  break;
               case 39:
                  if (currentChar == 45)
                  {
                     if (candidateKind > 47)
                        candidateKind = 47;
                  }
                  break;
               case 24:
                  if ((0x3fe000000000000L & charMask) == 0L)
                     break;
                  if (candidateKind > 45)
                     candidateKind = 45;
                  addState(25);
                  break;
               case 28:
                  if ((0x3ff000000000000L & charMask) == 0L)
                     break;
                  if (candidateKind > 46)
                     candidateKind = 46;
                  addStates(6, 7);
                  break;
               case 25:
                  if ((0x3ff000000000000L & charMask) == 0L)
                     break;
                  if (candidateKind > 45)
                     candidateKind = 45;
                  addState(25);
                  break;
               case 26:
                  if (currentChar == 48)
                     stack[stackSize++] = 19;
                  break;
               case 42:
                  if (currentChar == 48)
                  {
                     if (candidateKind > 45)
                        candidateKind = 45;
                     addTwoStates(43, 21);
                  }
                  break;
               case 43:
                  if (currentChar == 46)
                     addState(44);
                  break;
               case 44:
                  if ((0x3ff000000000000L & charMask) == 0L)
                     break;
                  if (candidateKind > 45)
                     candidateKind = 45;
                  addTwoStates(44, 21);
                  break;
               case 45:
                  if ((0x3fe000000000000L & charMask) == 0L)
                     break;
                  if (candidateKind > 45)
                     candidateKind = 45;
                  addStateRange(0, 3);
                  break;
               case 46:
                  if ((0x3ff000000000000L & charMask) != 0L)
                     addTwoStates(46, 43);
                  break;
               case 47:
                  if ((0x3ff000000000000L & charMask) == 0L)
                     break;
                  if (candidateKind > 45)
                     candidateKind = 45;
                  addTwoStates(47, 21);
                  break;
               case 54:
                  if (currentChar == 62)
                  {
                     if (candidateKind > 40)
                        candidateKind = 40;
                  }
                  break;
               case 55:
                  if (currentChar == 62)
                     stack[stackSize++] = 54;
                  break;
               case 58:
                  if (currentChar == 37)
                     stack[stackSize++] = 59;
                  if (currentChar == 37)
                     addState(57);
                  break;
               case 17:
                  if (currentChar == 47)
                     stack[stackSize++] = 16;
                  break;
               case 23:
                  if (currentChar == 48)
                  {
                     if (candidateKind > 45)
                        candidateKind = 45;
                  }
                  break;
               case 11:
                  if (currentChar == 47)
                  {
                     if (candidateKind > 29)
                        candidateKind = 29;
                  }
                  break;
               case 19:
                  if (currentChar == 46)
                     addState(20);
                  break;
               case 60:
                  if (currentChar == 37)
                     stack[stackSize++] = 59;
                  break;
               case 31:
                  if (currentChar == 43)
                  {
                     addTwoStates(32, 33);
                  }
                  break;
               case 32:
                  if (currentChar == 43)
                  {
                     if (candidateKind > 50)
                        candidateKind = 50;
                  }
                  break;
               default : break;
            }
         }
         while (curSeq != prevSeq);
      }
      else if (ch < 128)
      {
         long charMask = 1L << (ch & 63);
         do
         {
            switch (stack[--curSeq])
            {
               case 0:
                  if ((0x7fffffe87fffffeL & charMask) != 0L)
                  {
                     if (candidateKind > 46)
                        candidateKind = 46;
                     addTwoStates(28, 30);
                  }
                  else if ((0x110000001L & charMask) != 0L)
                  {
                     if (candidateKind > 42)
                        candidateKind = 42;
                  }
                  else if (currentChar == 126)
                     addStates(8, 13);
                  else if (currentChar == 91)
                     addStates(14, 15);
                  else if (currentChar == 124)
                     stack[stackSize++] = 9;
                  if (currentChar == 64)
                     addStates(16, 20);
                  else if (currentChar == 100)
                     addStates(21, 22);
                  else if (currentChar == 92)
                     stack[stackSize++] = 11;
                  else if (currentChar == 124)
                  {
                     if (candidateKind > 29)
                        candidateKind = 29;
                  }
                  else if (currentChar == 126)
                     stack[stackSize++] = 5;
                  break;
               case 61:
                  if (currentChar == 126)
                     addStates(8, 13);
                  break;
               case 49:
                  if (currentChar == 124)
                  {
                     if (candidateKind > 40)
                        candidateKind = 40;
                  }
                  else if (currentChar == 94)
                  {
                     if (candidateKind > 40)
                        candidateKind = 40;
                  }
                  break;
               case 7:
                  if (currentChar == 126)
                     stack[stackSize++] = 5;
                  break;
               case 8:
               case 9:
                  if (currentChar == 124)
                  {
                     if (candidateKind > 29)
                        candidateKind = 29;
                  }
                  break;
               case 10:
                  if (currentChar == 124)
                     stack[stackSize++] = 9;
                  break;
               case 48:
                  if (currentChar == 64)
                     addStates(16, 20);
                  break;
               case 65:
                  if (currentChar == 92)
                  {
                     if (candidateKind > 37)
                        candidateKind = 37;
                  }
                  break;
               case 71:
                  if (currentChar == 92)
                     stack[stackSize++] = 70;
                  break;
               case 37:
                  if (currentChar == 114)
                     stack[stackSize++] = 36;
                  break;
               case 38:
                  if (currentChar == 101)
                     stack[stackSize++] = 37;
                  break;
               case 40:
                  if (currentChar == 114)
                     stack[stackSize++] = 39;
                  break;
               case 41:
                  if (currentChar == 101)
                     stack[stackSize++] = 40;
                  break;
               case 50:
                  if (currentChar == 94)
                     candidateKind = 40;
                  break;
               case 51:
                  if (currentChar == 124)
                  {
                     if (candidateKind > 40)
                        candidateKind = 40;
                  }
                  break;
               case 35:
                  if (currentChar == 100)
                     addStates(21, 22);
                  break;
               case 30:
                  if ((0x7fffffe87fffffeL & charMask) == 0L)
                     break;
                  if (candidateKind > 46)
                     candidateKind = 46;
                  addStateRange(26, 28);
                  break;
               case 27:
                  if ((0x7fffffe87fffffeL & charMask) == 0L)
                     break;
                  if (candidateKind > 46)
                     candidateKind = 46;
                  addTwoStates(28, 30);
                  break;
               case 16:
                  if (currentChar == 92)
                  {
                     if (candidateKind > 30)
                        candidateKind = 30;
                  }
                  break;
               case 18:
                  if ((0x110000001L & charMask) != 0L)
                  {
                     if (candidateKind > 42)
                        candidateKind = 42;
                  }
                  break;
               case 12:
                  if (currentChar == 92)
                     stack[stackSize++] = 11;
                  break;
               case 56:
                  if (currentChar == 91)
                     addStates(14, 15);
                  break;
               case 57:
                  if (currentChar == 93)
                     candidateKind = 23;
                  break;
               case 62:
                  if (currentChar == 92)
                     stack[stackSize++] = 70;
                  else if (currentChar == 124)
                     stack[stackSize++] = 68;
                  if (currentChar == 124)
                  {
                     if (candidateKind > 39)
                        candidateKind = 39;
                  }
                  break;
               case 67:
               case 68:
                  if (currentChar == 124)
                  {
                     if (candidateKind > 39)
                        candidateKind = 39;
                  }
                  break;
               case 69:
                  if (currentChar == 124)
                     stack[stackSize++] = 68;
                  break;
               case 21:
                  if ((0x2000000020L & charMask) != 0L)
                     addStates(23, 25);
                  break;
               case 29:
                  if ((0x7fffffe87fffffeL & charMask) == 0L)
                     break;
                  if (candidateKind > 46)
                     candidateKind = 46;
                  addTwoStates(28, 29);
                  break;
                 default : break;
            }
         }
         while (curSeq != prevSeq);
      }
      else
      {
         do
         {
            switch (stack[--curSeq])
            {
            }
         }
         while (curSeq != prevSeq);
      }
      // A match found at this character replaces the earlier one, so the longest match is kept,
      // with the lowest kind at that length.
      if (candidateKind != Integer.MAX_VALUE)
      {
         matchedKind = candidateKind;
         matchedLength = currentPosition;
         candidateKind = Integer.MAX_VALUE;
      }
      // After this increment, the swap below sets curSeq to the end of the filled half, stackSize
      // to the old prevSeq and prevSeq to 72 minus that. For example, after the first step pushes
      // two states, stackSize is 74. That gives curSeq 74, stackSize 0 and prevSeq 72, so the next
      // step pops slots 73 and 72. If no state was pushed, curSeq equals prevSeq and the scan
      // ends.
      currentPosition++;
      // swap the current and next halves of the state stack
      if ((curSeq = stackSize) == (prevSeq = 72 - (stackSize = prevSeq)))
         return currentPosition;
      // The next character is read only while states remain. A read failure ends the scan with the
      // count of characters read so far.
      try
      {
         currentChar = inputStream.readChar();
      }
      catch (IOException e)
      { return currentPosition; }
   }
}
/**
 * Resumes the NFA at position stateId + 1, using currentChar as already read and the state chosen
 * by nextStateFromMask, which may be -1.
 */
private final int nextStateAfter(int stateId, long activeBits)
{
   return runNfa(nextStateFromMask(stateId, activeBits), stateId + 1);
}
   // Matches fixed operators directly and falls back to the NFA for everything else.
   private int moveStartDfa()
{
   // Characters with no longer form finish through stopAt(0, kind). Characters that can begin a
   // longer fixed operator set their own kind and pass moveOperatorDfa the bits of the longer
   // candidates. Characters that may continue into an NFA pattern use stopAtNext. Everything else
   // starts the NFA at state 0, position 0.
   switch (currentChar)
   {
      case 33:
         return stopAtNext(0, 19, 5);
      case 35:
         return stopAt(0, 18);
      case 40:
         matchedKind = 11;
         return moveOperatorDfa(0x20000000000L);
      case 41:
         return stopAt(0, 12);
      case 42:
         return stopAt(0, 15);
      case 43:
         return stopAtNext(0, 13, 72);
      case 44:
         return stopAt(0, 20);
      case 45:
         // '-' keeps only bits 33 and 35, the "-->" and "-/>" entries of tokenImage.
         matchedKind = 14;
         return moveOperatorDfa(0xa00000000L);
      case 47:
         return stopAtNext(0, 16, 16);
      case 59:
         return stopAt(0, 21);
      case 60:
         matchedKind = 25;
         return moveOperatorDfa(0x5404000000L);
      case 62:
         matchedKind = 27;
         return moveOperatorDfa(0x10000000L);
      case 64:
         // '@' records no kind of its own. If "@~" does not complete, the bit-32 branch in
         // nextStateFromMask supplies kind 42.
         return moveOperatorDfa(0x100000000L);
      case 91:
         return stopAtNext(0, 48, 58);
      case 93:
         return stopAt(0, 49);
      case 94:
         return stopAt(0, 17);
      case 126:
         return stopAtNext(0, 31, 62);
      default :
         return runNfa(0, 0);
   }
}
   /**
    * Pushes nextStates[start] through nextStates[end] inclusive as state ids, with no duplicate
    * check. It always pushes at least one entry.
    */
   private void addStates(int start, int end)
{
   do
   {
      stack[stackSize++] = nextStates[start];
   }
   while (start++ != end);
}
   /**
    * Called when round reaches Integer.MAX_VALUE. It restarts round at one above Integer.MIN_VALUE
    * and sets every addedInRound entry to Integer.MIN_VALUE, so no stale mark can equal a later
    * round.
    */
   private void resetRounds()
{
   round = -2147483647;
   int i = 72;
   do
   {
      addedInRound[i - 1] = Integer.MIN_VALUE;
   }
   while (--i > 0);
}
   /**
    * Both arguments are state ids, not nextStates indices, and each goes through addState's
    * duplicate check.
    */
   private void addTwoStates(int seq1, int seq2)
{
   addState(seq1);
   addState(seq2);
}
   /**
    * Like addStates, except each state goes through addState, so repeats within a round are
    * dropped.
    */
   private void addStateRange(int start, int end)
{
   for (int i = start; i <= end; i++)
      addState(nextStates[i]);
}
   /**
    * Uses the fixed image when tokenImage has one, otherwise the stream's current image, and
    * copies the stream's begin and end positions onto the token. getNextToken calls it after
    * pushing back any overshoot.
    */
   protected Token makeToken()
{
   String image = tokenImage[matchedKind];
   if (image == null)
      image = inputStream.getImage();
   int beginLine = inputStream.getBeginLine();
   int beginColumn = inputStream.getBeginColumn();
   int endLine = inputStream.getEndLine();
   int endColumn = inputStream.getEndColumn();
   Token token = Token.newToken(matchedKind, image);
   token.beginLine = beginLine;
   token.endLine = endLine;
   token.beginColumn = beginColumn;
   token.endColumn = endColumn;
   return token;
}
   /**
    * Each pass starts a token, skips whitespace, runs the matchers, pushes back extra characters
    * and returns the token if its kind is valid. A match of an invalid kind is dropped and the
    * loop continues. If no match is recorded, the loop exits to the error block.
    */
   public Token getNextToken()
{
   int charsConsumed;
   for (;;)
   {
try
{
   // A failure at the start of a token means end of input, which yields an EOF token with
   // matchedLength -1.
   currentChar = inputStream.beginToken();
}
catch (IOException e)
{
   matchedKind = EOF;
   matchedLength = -1;
   return makeToken();
   }
   try
   {
      inputStream.backup(0);
      // skip tab, line feed, carriage return and space
      while (currentChar <= 32 && (0x100002600L & (1L << currentChar)) != 0L)
         currentChar = inputStream.beginToken();
   }
   catch (IOException e)
   {
      // A read failure while skipping whitespace restarts the loop, where a further beginToken
      // failure produces the EOF token.
      continue;
   }
   // These reset values let the matchers' "nothing yet" checks work for this token.
   matchedKind = Integer.MAX_VALUE;
   matchedLength = 0;
   charsConsumed = moveStartDfa();
   // With no match beyond the first character and no kind at or below 51, the token falls back to
   // kind 51 for that single character. Kinds 51 and below recorded at length 0 are kept.
   if (matchedLength == 0 && matchedKind > 51)
   {
      matchedKind = 51;
   }
   if (matchedKind == Integer.MAX_VALUE)
   {
      break;
   }
   // charsConsumed is the number of characters consumed, so any read past the match is pushed
   // back. For example, 4 consumed with matchedLength 1 backs up 2.
   if (matchedLength + 1 < charsConsumed)
   {
      inputStream.backup(charsConsumed - matchedLength - 1);
   }
   // Tests bit matchedKind & 63 of word matchedKind >> 6.
   if ((validKinds[matchedKind >> 6] & (1L << (matchedKind & 63))) != 0L)
   {
      return makeToken();
   }
}
{
   // The error position starts at the stream's end position. One extra character is read and
   // pushed back to find out whether input has ended.
   int error_line = inputStream.getEndLine();
   int error_column = inputStream.getEndColumn();
   String error_after = null;
   boolean EOFSeen = false;
   try
   {
      inputStream.readChar();
      inputStream.backup(1);
   }
   catch (IOException e1)
   {
      EOFSeen = true;
      // The text scanned so far is reported only if more than one character was read. An end of
      // input right after a line feed or carriage return moves the position to column 0 of the
      // next line; otherwise the column advances by one.
      error_after = charsConsumed <= 1 ? "" : inputStream.getImage();
      if (currentChar == 10 || currentChar == 13)
      {
         error_line++;
         error_column = 0;
      }
      else
      {
         error_column++;
      }
   }
   if (!EOFSeen)
   {
      inputStream.backup(1);
      error_after = charsConsumed <= 1 ? "" : inputStream.getImage();
   }
   // Reports whether end of input was reached, the lexical state, the position, the preceding text
   // and the offending character.
   throw new ParseException(EOFSeen, lexState, error_line, error_column, error_after, currentChar, 0);
}
   }
}
