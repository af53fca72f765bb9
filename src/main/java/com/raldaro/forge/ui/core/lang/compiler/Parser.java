/*
 * Turns a stream of tokens into a tree of node objects for a small language of statements and
 * expressions, using the beaver LR parser runtime. The inherited parse loop reads tokens whose ids
 * are the Terminals constants and consults PARSING_TABLES to choose shifts and reductions. On each
 * reduction it calls invokeReduceAction, which runs the action stored at that rule number. Each
 * action reads the symbols of the rule's right-hand side from the shared stack, builds a node or a
 * list, and returns it as the new symbol. Lists grow in place across reductions, so the children
 * in the tree are the same Symbol objects that were on the stack.
 */
package com.raldaro.forge.ui.core.lang.compiler;

import beaver.Action;
import beaver.ParsingTables;
import beaver.Symbol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Package-private parser whose only instance field of its own is the actions array; the parse
 * loop, the symbol stack and the report field come from beaver.Parser. Every action returns a
 * beaver.Symbol, so each node class built here must be a Symbol subclass that can sit on the stack
 * like a token.
 */
class Parser extends beaver.Parser
{
    /**
     * Replaces the inherited report listener, which receives beaver's scanner and syntax error
     * events. Call it before parsing so that errors from that parse reach the given listener.
     */
    void setReport(beaver.Parser.Events report)
    {
        this.report = report;
    }

    /**
     * Token ids that the scanner must set on each Symbol it returns. The tables are indexed by
     * these numbers, so changing a value makes the parser misread that token. EOF is 0, the
     * end-of-input id that the beaver parse loop expects.
     */
    public static class Terminals
    {
        public static final short EOF = 0;
        public static final short ID = 1;
        public static final short LBRK = 2;
        public static final short LPAR = 3;
        public static final short LBRC = 4;
        public static final short NUMBER = 5;
        public static final short STRING = 6;
        public static final short NEW = 7;
        public static final short NULL = 8;
        public static final short TRUE = 9;
        public static final short FALSE = 10;
        public static final short MINUS = 11;
        public static final short NOT = 12;
        public static final short TYPEOF = 13;
        public static final short DOLLAR = 14;
        public static final short ARROW = 15;
        public static final short RPAR = 16;
        public static final short RBRC = 17;
        public static final short IF = 18;
        public static final short COMMA = 19;
        public static final short EMIT = 20;
        public static final short SEMI = 21;
        public static final short EVAL = 22;
        public static final short SWITCH = 23;
        public static final short ASSERT = 24;
        public static final short RETURN = 25;
        public static final short DOT = 26;
        public static final short GT = 27;
        public static final short COLON = 28;
        public static final short PLUS = 29;
        public static final short STAR = 30;
        public static final short LT = 31;
        public static final short EQ = 32;
        public static final short RBRK = 33;
        public static final short BAR = 34;
        public static final short SLASH = 35;
        public static final short REM = 36;
        public static final short CASE = 37;
        public static final short BREAK = 38;
        public static final short AMPAMP = 39;
        public static final short EQEQ = 40;
        public static final short NOTEQ = 41;
        public static final short LE = 42;
        public static final short GE = 43;
        public static final short ELSE = 44;
        public static final short DEFAULT = 45;
        public static final short QST = 46;
        /**
         * Ids 47 and 48 belong to the AltGoals markers, so the terminals skip them and the last
         * two take 49 and 50. Both groups share one number space and must not overlap.
         */
        public static final short AT = 50;
        public static final short BARBAR = 49;
    }

    /**
     * Marker ids for alternative start symbols. beaver's parse overload that takes a goal marker
     * uses one of these to parse a lone expression or statement instead of the default goal.
     */
    public static class AltGoals
    {
        public static final short expr = 47;
        public static final short statement = 48;
    }

    /**
     * Shared by every instance and passed to the superclass constructor; it is built once, when
     * the class loads. The rule numbers that the tables produce are used directly as indexes into
     * actions, so that array must hold exactly one action per rule, in the same order.
     */
    static final ParsingTables PARSING_TABLES = new ParsingTables(
    "U9pjMmTyL4KJ$xzxbqjYL192L588GG4L2nW558X140HfYaAeqf4MApPKGAIfWAYe546ANK6A1JjMi6B50YfY5plOKCV$xctktbtUNLxk8y3tVRxtcvtPsPd$pixkldO9aBeC$J0Cet0EEk02N8ZZK8nsQ8BZSJC2k1PraOA668t3SJ1IiHUISIQIS3gceXkkmHXSYijm4Ix69MYAPcY1Lh9IDkCFx40Nd9eGzlfusEWk8dzZI8BO5SMTXZnSLKNOTNX#v0dxdWZi4c9NDfuVa6HbeZOAa6zLip9m1thYUjpWYh2120UYLWJ2tlYkqdtw4uZpe0HywYVWSwWddyYyjqcWdzCIyEcRWC#817pEIi3dl0HyfYJWSri2FbybuFDD0Zw$LDx70drojC$xrZxQvn2yWyLuIxx7F6IZFttUnJ78fMukvcCcRgHkAVR70VWB6QYEJDH05lP3JUoBFXYC6LY8bp4DXQY7Dp4X2hqHxiMBU1Mt43CRlJIwmfmjQsGi1k9AD8Y1$fD1FzUW7u7xOw5RMVYW35t6qwUbhC5ueYk42MxeLkqefFbeRUMWbvLhfI3RidMS3nF1H#osCWBjPIiUS4NQAmff4R5wOOwLoWncOxP6wa$i#PQVs8p8IiB9CKOS7TCY8ls9rUX8f2Sqqa2ERX7kP4QUn5tO5cDq1vIBQH8wutdEi9g5uQ5PU0Ibw8Ikw2tZh6IDL2qgfaYSfVAKjIzEGG#rLkH9XMFjnnWNuobP8SivslwSgOfn9iaAF4UCC$0wunceutaQB#1J3C0WZ9Hn#CoiYlWuXHYAixb2Pk5yubokSSRY2epZU2TYCgx6T8yumvc9MJmN46UXnhaLjyiot8rLMlzW4CVAhm3dKNglmJFqoCPQZVC6tkFQtOGFyJ4sOmi#Tuqdzbtm2#xZfJpBzl5Xn9wA9VWnudw#bNqNucjyB#zZEzV5hzZ8bVC9$iQN#1Q$GImBlri#QsyhuERFMUqeQ#Kls5OjUG7Rh7HijAgN#LjvBXurhFsjcbOsimpErpQ0FIBKerkCpYEzd4Vi380PK8VAmDjkiJY14uZbvqfxm9i7inhJG$w8uPCMfnSlEJeo$lDU1QqgWvjr#S7Eoi9Ezl0okdqI6lj$qbhnp1nLXRtlcQqLv#G#F1x7PeMsMUu1voKFDgzui7dDWytotPPFjLTET6#jahPukJXwbqTJ5QDOjaT5khD7s3XcomanMwwBsN9Jd7xSeeEEpitdMFfKpgDvfJsAZCUISXxwaFjTMoEHJj98RhgAVH$oQFUOHxjdFTgjKtPybuiuJ7rbIA6U$GkvXu$Xt3NXEZgMMMl6BBVGUIj6IwwGLcZDVBT1Muwv7ThpdQK3BFXWw#yf0Rv$fkXtoZJipVljldoYJUTxIYS#q$Uh4cnrL1LsDVIkCcoBPwBOYSMJoNUeB1tFg3W8WuXGc#zFaGWZTrcS$$hyw$E$xtC4zrWFDDAxiXXzjKyj3A0kXvO7uY3gqlHripEwu1ISYguuZS#1tT1TNrTwqZe7VP27uSZNNrUSw0VZ41oA1YYXLJ6oDRh2p6Ul6QZ3FdChGFSPzFfnq8jvDIb3pwRFKKJlGtI5q3y6UYHI8SS$aBw3COH8PsgaJ2ACO2qTfRnI#Xc75wGIrjMNle7CO35ZLaXzMIlKs2gYOUpBMqmbHF8JApk4L8UZAs54VQZDH7MFeojXZxRsKBFW2yr23cKrxnRd8iCLAH8dZNcjozxJzLgfhN4EPtHghLJZcS#Hvdd0iMYRoRD0uzJHE3ayiuXaKPj1JFTL4OcJnqWAz1WAY5EeSGRGsqzDJwuiXUGDnwTHB7eNCqSAfxU#wrhaIf$kEPvQsjFIwqRXM1nLVPt$T4fMZBcFlO#pk8$JU8RtiTlzF8jzvt74MJnjhejqrA35VlfBNatsg7e$Z9eiPiJDloupdi7dboFHK7$towL$RiZVpIENPptYvOee3vOrI74yn76uUCJC06rQQfzW1YgFlDCzQEd90tNZU226JxquFjvo5FzvBswhnYZGPTREoaBLUtWTNHMsUfcPFJFotPkJ$qQRFJ7RLT4MDnUxF9h$xr4aDC9Trk9#9rFHnVBPRHxchkA#czoGt7HUVNUNNMRKFJH7bxL2TVNi3wjWdFvavR#QHGaGs8kyXz954uyBsLxJs3zBskHc5uy0tska1yrNllSDxYh3Fo7#mSRk1ifDZ3oHSXlo3K3oPAFxcF8i8pz2UJ5WFq6#dFK5vA#6#qnvoo5$6#If0KTCtz1#Or2s6mTvO2ZbesbtXD4t9OqqyWZI2j8ILlWCPpzcz0lfTu6Hrx9eIxwEz3XnyiaLcR46E2PxlUd$Ryfl6By$J2v6Cx##S8pstVHXJkmFJFr#rjMOVmhM$TLPLp5jzpOF$XgqRKMkuh#DFCt4yX7bF6FZ9#QQe9mqb$MoMBPIpd3aZsDC$jhuC6V#Ou9oyc#E$fhGxZOZDpKud3T$hVAn1TPJtz3ON4RvA59BqzTNdCC0zTl8rHYk8M$4zWEOuwie7q$TuQmtPhs3wO$Zj6yaRqzTFuDx9kkjoHybRq6#aRmZsyytFdsesqJUXRefGLqAs$tDoNkHNq8#Z7mCxLJE1XWRxf4Kpgs$o37spgPFozG7amPHuFpvkUVyfnazyUnFZJoSL6hoU39bvY6v9$buCnzS3$w9ndOIwzotIGUQ#cpQgjYca#QHBYNks70yIKyQE$QVV17vJIIr1cRIxdRJDiTXtzpmqwatUyv$2mlk6$yYKrzY#4h7k5VHvrtoUqZS0$ux76qFiUr7yjNaPvcvtH3aUA$CperuF6NiBrPxCPwjkx#lDui6f7aEpAiSyi$6hfJNntt2Ugk#YRsL8pVTmdB0v3zvMf2dz0#tfInpo6iDtnmPLqffPDqoQpvyhN8ZNifVYVBhvHZBnB2Sciun3N7OZGxBThAwVaNXxeZkYpupekftHTMVYHThfAtz6MbrKFOz7TNsd0DpandB8OxsHkNnKiQuwAOuVEomx9jkT5oVzXQNSVuQF$R0VK6U$8EfcprbVy4#PuNjKWyoUaVigMNNFxKlZmxAVWTssNNBxkZGcUjMu7N3jnXUxdhFc9BL$JbU$65RTFTcvyiml873Tq6KpPsCUOQZVg8PMudYN4#RmcrsWSFk38VyjdEU7Fe$ZT$AwBQAOxVvx61lYD6smyIOhvw543haUNbEdfLdv45TUq2NEsIL$2w$oQ$oYsoNRVAp$2G$oW#orVXyI$fSkAhbKrr$MkurBVS8hzToXzpEabTQcK#QApUpl4bciUITNQwNwuHtC#6JcDoelIR8JE4zJQRA59QFQTs5yZ7Bi#K9Wpn1r5#sFQxbHsMoN2oyCyb8NRz8pf69Mdf4hjHyjOpN$66vKoR95NA1Z9RpvJmvrp7ootLPgijHkhnCbvVAMS8dAvaZ4#LArR$CbdcwXVS1#KgsolVofNmdNykOO6G6xpuzwYKatZDaiIoGxqpBjQ4#PwXHX7u1XamFjKmZBIBnsKfkrRqkrVgxv27XNfCjf4ySqN#aomzrkIcatQZBzqpjtP2UJvJoZd3DoPzm7F8cwGrvdULhyWhBLut#9TABf7NoiiDwlRnLDXyyRa0fdz5B#PIkg3jbzIl62FBE7adTdzGNvovynXz0UO3#Rc#HR3wZsnXAUIZv8F91vASGNz4PKByzMpYLRmPTgUzAV$KNzMerZAJ#TEhKL#1Er7NYkqCd$PyN5ic7RdoJwCRw4DRLBnI3UKaQhBdwJSGEqJ3w3YC$cNf57Goreku4yZ8gr6JplSJccua$WeQphRqccvI4Teol7Uljs5yxwXIDCgI#T9z4cxRaRLbNttxRaAild2TgNfxKrvdMcjlwxRwbva5Ixwd7inz5BIYtq3me5p6s8kQXY6zKHNopBk9xvN7K7qU$PkJDoDNxbw8c4MI7P3utaYo#XGL8jgQ#hFTb7yUI6hEFncnhIbqqzTEaVgsoIEftBnizw5Fy3$mHeAK=");

    // Passes the second symbol of the production through unchanged
    static final Action RETURN2 = new Action()
    {
        @Override
        public Symbol reduce(Symbol[] _symbols, int offset)
        {
            // The offset points just below the first symbol of the right-hand side, so offset + 1
            // is the first symbol and offset + 2 is the second. For a three-symbol rule the first
            // and third symbols are dropped and the middle one becomes the result.
            return _symbols[offset + 2];
        }
    };

    // Reduce actions, indexed by rule number
    private final Action[] actions = {
        Action.RETURN,
        RETURN2,
        RETURN2,
        new Action()
        {
            // Starts a list by wrapping the rule's first symbol in a fresh ArrayList, returned
            // inside a plain Symbol. The append action that follows extends this same list, so
            // later items collect in it rather than in copies.
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                ArrayList lst = new ArrayList();
                lst.add(_symbols[offset + 1]);
                return new Symbol(lst);
            }
        },
        new Action()
        {
            // Appends the second symbol to the list carried by the first and returns that same
            // Symbol, so the list grows in place. For items a, b and c, the start action yields
            // [a], then this action yields [a, b] and then [a, b, c], all in one ArrayList. The
            // first symbol must hold an ArrayList, as the start action ensures; any other value
            // makes the cast throw ClassCastException.
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                ((ArrayList)_symbols[offset + 1].value).add(_symbols[offset + 2]);
                return _symbols[offset + 1];
            }
        },
        new Action()
        {
            // Builds the root CompilationUnit from the list held by the first symbol. The list's
            // elements are the statement Symbols themselves, not their values.
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol statementsSymbol = _symbols[offset + 1];
                ArrayList statements = (ArrayList)statementsSymbol.value;
                return new CompilationUnit(statements);
            }
        },
        Action.RETURN,
        Action.RETURN,
        Action.RETURN,
        Action.RETURN,
        Action.RETURN,
        Action.RETURN,
        Action.RETURN,
        Action.RETURN,
        Action.RETURN,
        Action.RETURN,
        Action.NONE,
        Action.RETURN,
        new Action()
        {
            // Reads type, name, flag and default in stack order, but passes them to
            // DeclarationNode in the order type, flag, name, default. The flag is a presence test:
            // it is true when the third symbol carries any value and false when that value is
            // null, as in the empty Symbol that Action.NONE returns.
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol typeSymbol = _symbols[offset + 1];
                Symbol nameSymbol = _symbols[offset + 2];
                Symbol flagSymbol = _symbols[offset + 3];
                Symbol defaultSymbol = _symbols[offset + 4];
                return new DeclarationNode(typeSymbol, flagSymbol.value != null, nameSymbol, defaultSymbol);
            }
        },
        Action.NONE,
        RETURN2,
        new Action()
        {
            // Same list-start shape as above. Its append partner takes every second symbol instead
            // of each adjacent one.
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                ArrayList lst = new ArrayList();
                lst.add(_symbols[offset + 1]);
                return new Symbol(lst);
            }
        },
        new Action()
        {
            // Unlike the first append action, this one takes the third symbol and skips the
            // second. For items a and b the list becomes [a, b], and the symbol between them never
            // enters it.
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                ((ArrayList)_symbols[offset + 1].value).add(_symbols[offset + 3]);
                return _symbols[offset + 1];
            }
        },
        new Action()
        {
            // Builds a TypeArgumentNode from the name, the bound symbol passed through as it is,
            // and the same presence test on the third symbol that declarations use.
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol nameSymbol = _symbols[offset + 1];
                Symbol boundSymbol = _symbols[offset + 2];
                Symbol flagSymbol = _symbols[offset + 3];
                return new TypeArgumentNode(nameSymbol, boundSymbol, flagSymbol.value != null);
            }
        },
        new Action()
        {
            // Another list start. Its append action below also skips the middle symbol between
            // items.
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                ArrayList lst = new ArrayList();
                lst.add(_symbols[offset + 1]);
                return new Symbol(lst);
            }
        },
        new Action()
        {
            // Adds the third symbol and returns the same Symbol, so this list likewise grows in
            // place.
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                ((ArrayList)_symbols[offset + 1].value).add(_symbols[offset + 3]);
                return _symbols[offset + 1];
            }
        },
        new Action()
        {
            // A key with no value gets the shared LiteralNode.NULL_NODE as its value, so every
            // such pair points at one constant rather than at a fresh null literal.
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol keySymbol = _symbols[offset + 1];
                return new KeyValue(keySymbol, LiteralNode.NULL_NODE);
            }
        },
        new Action()
        {
            // Key at the first position, value at the third; the middle symbol is not read.
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol keySymbol = _symbols[offset + 1];
                Symbol valueSymbol = _symbols[offset + 3];
                return new KeyValue(keySymbol, valueSymbol);
            }
        },
        new Action()
        {
            // Wraps the first symbol, an expression, as a statement, and drops anything after it
            // in the rule. The next action is identical and serves a second rule.
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol exprSymbol = _symbols[offset + 1];
                return new ExprStatementNode(exprSymbol);
            }
        },
        new Action()
        {
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol exprSymbol = _symbols[offset + 1];
                return new ExprStatementNode(exprSymbol);
            }
        },
        Action.NONE,
        Action.RETURN,
        new Action()
        {
            // Name at the second position, arguments at the fourth; the first and third symbols
            // are not read.
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol nameSymbol = _symbols[offset + 2];
                Symbol argsSymbol = _symbols[offset + 4];
                return new EmitNode(nameSymbol, argsSymbol);
            }
        },
        new Action()
        {
            // Without parameters the node gets null here, while the next action passes the symbol
            // at the fourth position. The node's parameter argument can therefore be null.
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol nameSymbol = _symbols[offset + 2];
                return new EvalNode(nameSymbol, null);
            }
        },
        new Action()
        {
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol nameSymbol = _symbols[offset + 2];
                Symbol paramsSymbol = _symbols[offset + 4];
                return new EvalNode(nameSymbol, paramsSymbol);
            }
        },
        new Action()
        {
            // Condition at the second position, message at the fourth.
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol conditionSymbol = _symbols[offset + 2];
                Symbol messageSymbol = _symbols[offset + 4];
                return new AssertNode(conditionSymbol, messageSymbol);
            }
        },
        Action.NONE,
        Action.RETURN,
        new Action()
        {
            // The returned expression sits at the second position, after the first symbol.
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol exprSymbol = _symbols[offset + 2];
                return new ReturnNode(exprSymbol);
            }
        },
        new Action()
        {
            // The statement list sits at the second position. As with CompilationUnit, the node
            // receives the unwrapped ArrayList, not the Symbol around it.
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol statementsSymbol = _symbols[offset + 2];
                ArrayList statements = (ArrayList)statementsSymbol.value;
                return new BlockNode(statements);
            }
        },
        new Action()
        {
            // Condition at the third position, then-branch at the fifth; positions one, two and
            // four are not read. Null for the else branch marks an if without else.
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol condSymbol = _symbols[offset + 3];
                Symbol thenSymbol = _symbols[offset + 5];
                return new IfNode(condSymbol, thenSymbol, null);
            }
        },
        new Action()
        {
            // Same positions as above, plus the else branch at the seventh. The next action is
            // identical, so two rules build the same kind of node.
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol condSymbol = _symbols[offset + 3];
                Symbol thenSymbol = _symbols[offset + 5];
                Symbol elseSymbol = _symbols[offset + 7];
                return new IfNode(condSymbol, thenSymbol, elseSymbol);
            }
        },
        new Action()
        {
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol condSymbol = _symbols[offset + 3];
                Symbol thenSymbol = _symbols[offset + 5];
                Symbol elseSymbol = _symbols[offset + 7];
                return new IfNode(condSymbol, thenSymbol, elseSymbol);
            }
        },
        new Action()
        {
            // List start for the next append action, which adds adjacent symbols without skipping
            // any.
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                ArrayList lst = new ArrayList();
                lst.add(_symbols[offset + 1]);
                return new Symbol(lst);
            }
        },
        new Action()
        {
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                ((ArrayList)_symbols[offset + 1].value).add(_symbols[offset + 2]);
                return _symbols[offset + 1];
            }
        },
        new Action()
        {
            // Reads the subject at the third position, the case list at the sixth and the default
            // part at the seventh. The case list is unwrapped to its ArrayList, while the default
            // stays a Symbol. The next action has the same shape without a default and passes null
            // instead.
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol exprSymbol = _symbols[offset + 3];
                Symbol casesSymbolList = _symbols[offset + 6];
                ArrayList casesList = (ArrayList)casesSymbolList.value;
                Symbol defaultSymbol = _symbols[offset + 7];
                return new SwitchNode(exprSymbol, casesList, defaultSymbol);
            }
        },
        new Action()
        {
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol exprSymbol = _symbols[offset + 3];
                Symbol casesSymbolList = _symbols[offset + 6];
                ArrayList casesList = (ArrayList)casesSymbolList.value;
                return new SwitchNode(exprSymbol, casesList, null);
            }
        },
        new Action()
        {
            // List start paired with the adjacent-item append that follows.
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                ArrayList lst = new ArrayList();
                lst.add(_symbols[offset + 1]);
                return new Symbol(lst);
            }
        },
        new Action()
        {
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                ((ArrayList)_symbols[offset + 1].value).add(_symbols[offset + 2]);
                return _symbols[offset + 1];
            }
        },
        new Action()
        {
            // Reads a label list at the first position and a statement list at the second, and
            // unwraps both to ArrayLists. This action and the next differ only in the boolean
            // given to CaseNode: true here, false there.
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol labelsSymbol = _symbols[offset + 1];
                ArrayList labelsList = (ArrayList)labelsSymbol.value;
                Symbol statementsSymbol = _symbols[offset + 2];
                ArrayList statementsList = (ArrayList)statementsSymbol.value;
                return new CaseNode(labelsList, statementsList, true);
            }
        },
        new Action()
        {
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol labelsSymbol = _symbols[offset + 1];
                ArrayList labelsList = (ArrayList)labelsSymbol.value;
                Symbol statementsSymbol = _symbols[offset + 2];
                ArrayList statementsList = (ArrayList)statementsSymbol.value;
                return new CaseNode(labelsList, statementsList, false);
            }
        },
        Action.RETURN,
        new Action()
        {
            // Three identical actions, each taking the label from the second position; the first
            // symbol is not read.
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol labelSymbol = _symbols[offset + 2];
                return new CaseLabelNode(labelSymbol);
            }
        },
        new Action()
        {
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol labelSymbol = _symbols[offset + 2];
                return new CaseLabelNode(labelSymbol);
            }
        },
        new Action()
        {
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol labelSymbol = _symbols[offset + 2];
                return new CaseLabelNode(labelSymbol);
            }
        },
        new Action()
        {
            // Statements sit at the third position. This action and the next differ only in the
            // boolean given to BaseCaseNode: true here, false there.
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol statementsSymbol = _symbols[offset + 3];
                ArrayList statements = (ArrayList)statementsSymbol.value;
                return new BaseCaseNode(statements, true);
            }
        },
        new Action()
        {
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol statementsSymbol = _symbols[offset + 3];
                ArrayList statements = (ArrayList)statementsSymbol.value;
                return new BaseCaseNode(statements, false);
            }
        },
        Action.RETURN,
        Action.RETURN,
        Action.RETURN,
        Action.RETURN,
        new Action()
        {
            // Target at the first position, value at the third; the middle symbol is not read.
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol targetSymbol = _symbols[offset + 1];
                Symbol exprSymbol = _symbols[offset + 3];
                return new AssignmentNode(targetSymbol, exprSymbol);
            }
        },
        Action.RETURN,
        Action.RETURN,
        Action.RETURN,
        new Action()
        {
            // List start for a list whose append skips the middle symbol, as in the separated
            // lists above.
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                ArrayList lst = new ArrayList();
                lst.add(_symbols[offset + 1]);
                return new Symbol(lst);
            }
        },
        new Action()
        {
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                ((ArrayList)_symbols[offset + 1].value).add(_symbols[offset + 3]);
                return _symbols[offset + 1];
            }
        },
        new Action()
        {
            // Builds a field access with false as its last argument. A later action builds the
            // same node with true, and the tables decide which rule uses which.
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol targetSymbol = _symbols[offset + 1];
                Symbol nameSymbol = _symbols[offset + 3];
                return new FieldAccessNode(targetSymbol, nameSymbol, false);
            }
        },
        new Action()
        {
            // The target here is a bare name list, so it is first wrapped in a NameNode before it
            // becomes the target of the array access. The three actions after this one take a
            // target that is already a node Symbol.
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol nameSymbolList = _symbols[offset + 1];
                ArrayList nameList = (ArrayList)nameSymbolList.value;
                Symbol indexSymbol = _symbols[offset + 3];
                return new ArrayAccessNode(new NameNode(nameList) , indexSymbol);
            }
        },
        new Action()
        {
            // Identical to the next two actions: target at the first position, index at the third.
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol targetSymbol = _symbols[offset + 1];
                Symbol indexSymbol = _symbols[offset + 3];
                return new ArrayAccessNode(targetSymbol, indexSymbol);
            }
        },
        new Action()
        {
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol targetSymbol = _symbols[offset + 1];
                Symbol indexSymbol = _symbols[offset + 3];
                return new ArrayAccessNode(targetSymbol, indexSymbol);
            }
        },
        new Action()
        {
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol targetSymbol = _symbols[offset + 1];
                Symbol indexSymbol = _symbols[offset + 3];
                return new ArrayAccessNode(targetSymbol, indexSymbol);
            }
        },
        Action.RETURN,
        Action.RETURN,
        new Action()
        {
            // Parameters at the first position, body expression at the third.
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol paramsSymbol = _symbols[offset + 1];
                Symbol exprSymbol = _symbols[offset + 3];
                return new ExprClosureNode(paramsSymbol, exprSymbol);
            }
        },
        new Action()
        {
            // Parameters at the first position, body at the fourth. Two symbols sit between them
            // here, against one in the expression form above.
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol paramsSymbol = _symbols[offset + 1];
                Symbol bodySymbol = _symbols[offset + 4];
                return new BlockClosureNode(paramsSymbol, bodySymbol);
            }
        },
        new Action()
        {
            // An empty parameter list. Collections.emptyList and singletonList are immutable,
            // unlike the ArrayList from the pair action further down; the append action's add
            // works only on that ArrayList and throws UnsupportedOperationException on these.
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                return new Symbol(Collections.emptyList());
            }
        },
        new Action()
        {
            // One parameter from the first position, wrapped in an immutable one-element list.
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol itemSymbol = _symbols[offset + 1];
                return new Symbol(Collections.singletonList(itemSymbol));
            }
        },
        new Action()
        {
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                return new Symbol(Collections.emptyList());
            }
        },
        new Action()
        {
            // The single item here sits at the second position, one place further in than in the
            // one-item action two above.
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol itemSymbol = _symbols[offset + 2];
                return new Symbol(Collections.singletonList(itemSymbol));
            }
        },
        RETURN2,
        new Action()
        {
            // Starts a mutable list with two items, the first and third symbols, and skips the one
            // between them; for a and b it yields [a, b].
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol firstSymbol = _symbols[offset + 1];
                Symbol secondSymbol = _symbols[offset + 3];
                List<Object> l = new ArrayList<Object>();
                l.add(firstSymbol);
                l.add(secondSymbol);
                return new Symbol(l);
            }
        },
        new Action()
        {
            // Appends the third symbol to the list held by the first and returns that Symbol, so
            // the list from the pair action grows in place: [a, b] becomes [a, b, c]. The cast is
            // to the List interface rather than to ArrayList.
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol listSymbol = _symbols[offset + 1];
                Symbol itemSymbol = _symbols[offset + 3];
                ((List) listSymbol.value).add(itemSymbol);
                return listSymbol;
            }
        },
        Action.RETURN,
        new Action()
        {
            // Condition at the first position, then-value at the third and else-value at the
            // fifth; the second and fourth symbols are not read.
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol condSymbol = _symbols[offset + 1];
                Symbol thenSymbol = _symbols[offset + 3];
                Symbol elseSymbol = _symbols[offset + 5];
                return new TernaryNode(condSymbol, thenSymbol, elseSymbol);
            }
        },
        Action.RETURN,
        new Action()
        {
            // The binary operator actions from here on share one shape: left operand at offset +
            // 1, the operator at offset + 2, right operand at offset + 3. The operator symbol is
            // not read, because each action already fixes its node class. The Action.RETURN
            // entries between the groups pass a single symbol through unchanged.
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol leftSymbol = _symbols[offset + 1];
                Symbol rightSymbol = _symbols[offset + 3];
                return new OrNode(leftSymbol, rightSymbol);
            }
        },
        Action.RETURN,
        new Action()
        {
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol leftSymbol = _symbols[offset + 1];
                Symbol rightSymbol = _symbols[offset + 3];
                return new AndNode(leftSymbol, rightSymbol);
            }
        },
        Action.RETURN,
        new Action()
        {
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol leftSymbol = _symbols[offset + 1];
                Symbol rightSymbol = _symbols[offset + 3];
                return new EqualNode(leftSymbol, rightSymbol);
            }
        },
        new Action()
        {
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol leftSymbol = _symbols[offset + 1];
                Symbol rightSymbol = _symbols[offset + 3];
                return new NotEqualNode(leftSymbol, rightSymbol);
            }
        },
        new Action()
        {
            // Operands keep their source order, so for a less-than b the left operand is a; the
            // greater forms below do not swap operands either.
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol leftSymbol = _symbols[offset + 1];
                Symbol rightSymbol = _symbols[offset + 3];
                return new LessNode(leftSymbol, rightSymbol);
            }
        },
        new Action() {
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol leftSymbol = _symbols[offset + 1];
                Symbol rightSymbol = _symbols[offset + 3];
                return new LessEqualNode(leftSymbol, rightSymbol);
            }
        },
        new Action()
        {
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol leftSymbol = _symbols[offset + 1];
                Symbol rightSymbol = _symbols[offset + 3];
                return new GreaterNode(leftSymbol, rightSymbol);
            }
        },
        new Action()
        {  public Symbol reduce(Symbol[] _symbols, int offset)
           {
               Symbol leftSymbol = _symbols[offset + 1];
               Symbol rightSymbol = _symbols[offset + 3];
               return new GreaterEqualNode(leftSymbol, rightSymbol);
           }
        },
            Action.RETURN,
        new Action()
        {
            // AddNode and SubtractNode follow the same left, middle, right layout as the
            // comparison actions above.
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol leftSymbol = _symbols[offset + 1];
                Symbol rightSymbol = _symbols[offset + 3];
                return new AddNode(leftSymbol, rightSymbol);
            }
        },
        new Action()
        {
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol leftSymbol = _symbols[offset + 1];
                Symbol rightSymbol = _symbols[offset + 3];
                return new SubtractNode(leftSymbol, rightSymbol);
            }
        },
        Action.RETURN,
        new Action()
        {
            // Multiply, divide and remainder use the same layout: left at the first position,
            // right at the third.
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol leftSymbol = _symbols[offset + 1];
                Symbol rightSymbol = _symbols[offset + 3];
                return new MultiplyNode(leftSymbol, rightSymbol);
            }
        },
        new Action()
        {
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol leftSymbol = _symbols[offset + 1];
                Symbol rightSymbol = _symbols[offset + 3];
                return new DivideNode(leftSymbol, rightSymbol);
            }
        },
        new Action()
        {
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol leftSymbol = _symbols[offset + 1];
                Symbol rightSymbol = _symbols[offset + 3];
                return new RemainderNode(leftSymbol, rightSymbol);
            }
        },
        Action.RETURN,
        new Action()
        {
            // Prefix forms read their operand at the second position, after the operator at the
            // first.
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol operandSymbol = _symbols[offset + 2];
                return new UnaryMinusNode(operandSymbol);
            }
        },
        new Action()
        {
            // LocalizedStringNode takes the second symbol as its key; the first is not read.
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol keySymbol = _symbols[offset + 2];
                return new LocalizedStringNode(keySymbol);
            }
        },
        Action.RETURN,
        new Action()
        {
            // NotNode and the TypeOfNode that follows read their operand at the second position,
            // as the unary minus does.
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol operandSymbol = _symbols[offset + 2];
                return new NotNode(operandSymbol);
            }
        },
        new Action()
        {
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol operandSymbol = _symbols[offset + 2];
                return new TypeOfNode(operandSymbol);
            }
        },
        Action.RETURN,
        new Action()
        {
            // Cast with no type arguments: type at the second position, expression at the fourth,
            // and null for the argument list.
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol typeSymbol = _symbols[offset + 2];
                Symbol exprSymbol = _symbols[offset + 4];
                return new CastNode(typeSymbol, null, exprSymbol);
            }
        },
        new Action()
        {
            // Cast with one type argument. The argument's name at the fourth position and its flag
            // at the fifth become a TypeArgumentNode whose bound is a new Symbol with a null
            // value. That node alone is wrapped in an immutable list inside a new Symbol, and the
            // expression is read from the eighth position.
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol typeSymbol = _symbols[offset + 2];
                Symbol typeArgSymbol = _symbols[offset + 4];
                Symbol flagSymbol = _symbols[offset + 5];
                Symbol exprSymbol = _symbols[offset + 8];
                // The list element is the node itself, matching the other lists, which hold
                // Symbols rather than their values.
                Object argument = new TypeArgumentNode(typeArgSymbol, new Symbol(null), flagSymbol.value != null);
                return new CastNode(typeSymbol, new Symbol(Collections.singletonList(argument)), exprSymbol);
            }
        },
        new Action()
        {
            // Cast with several type arguments. The first argument is built from the fourth and
            // fifth symbols and inserted at index 0 of the list at the seventh position, so it
            // comes before the rest: a list [B, C] becomes [A, B, C]. The insert changes that list
            // in place, so it must be mutable, such as the ArrayList from the list-start actions.
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol typeSymbol = _symbols[offset + 2];
                Symbol typeArgSymbol = _symbols[offset + 4];
                Symbol flagSymbol = _symbols[offset + 5];
                Symbol argsSymbol = _symbols[offset + 7];
                Symbol exprSymbol = _symbols[offset + 10];
                ((List)argsSymbol.value).add(0, new TypeArgumentNode(typeArgSymbol, new Symbol(null), flagSymbol.value != null));
                return new CastNode(typeSymbol, argsSymbol, exprSymbol);
            }
        },
        new Action()
        {
            // Like the one-argument cast above, but the argument also has a bound: name at the
            // fourth position, bound at the sixth, flag at the eighth, expression at the eleventh.
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol typeSymbol = _symbols[offset + 2];
                Symbol nameSymbol = _symbols[offset + 4];
                Symbol boundSymbol = _symbols[offset + 6];
                Symbol flagSymbol = _symbols[offset + 8];
                Symbol exprSymbol = _symbols[offset + 11];
                return new CastNode(typeSymbol, new Symbol(Collections.singletonList(new TypeArgumentNode(nameSymbol, boundSymbol, flagSymbol.value != null))), exprSymbol);
            }
        },
        new Action()
        {
            // Bound form of the multi-argument cast. The leading argument, built from the fourth,
            // sixth and eighth symbols, goes in at index 0 of the list at the tenth position, and
            // the expression is read from the thirteenth.
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol typeSymbol = _symbols[offset + 2];
                Symbol nameSymbol = _symbols[offset + 4];
                Symbol boundSymbol = _symbols[offset + 6];
                Symbol flagSymbol = _symbols[offset + 8];
                Symbol argsSymbol = _symbols[offset + 10];
                Symbol exprSymbol = _symbols[offset + 13];
                ((List)argsSymbol.value).add(0, new TypeArgumentNode(nameSymbol, boundSymbol, flagSymbol.value != null));
                return new CastNode(typeSymbol, argsSymbol, exprSymbol);
            }
        },
        Action.RETURN,
        new Action()
        {
            // Name at the first position, time at the third.
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol nameSymbol = _symbols[offset + 1];
                Symbol timeSymbol = _symbols[offset + 3];
                return new NameAtTimeNode(nameSymbol, timeSymbol);
            }
        },
        Action.RETURN,
        new Action()
        {
            // The same FieldAccessNode as earlier, but with true as its last argument.
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol targetSymbol = _symbols[offset + 1];
                Symbol nameSymbol = _symbols[offset + 3];
                return new FieldAccessNode(targetSymbol, nameSymbol, true);
            }
        },
        Action.RETURN,
        new Action()
        {
            // Unwraps the name list held by the first symbol to its ArrayList and wraps it in a
            // NameNode.
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                Symbol nameSymbolList = _symbols[offset + 1];
                ArrayList nameList = (ArrayList)nameSymbolList.value;
                return new NameNode(nameList);
            }
        },
        Action.RETURN,
        Action.RETURN,
        Action.RETURN,
        RETURN2,
        Action.RETURN,
        Action.RETURN,
        Action.NONE,
        Action.RETURN,
        new Action()
        {
         // Type at the second position, its argument symbol at the third, parameters at the fifth.
         public Symbol reduce(Symbol[] _symbols, int offset)
         {
             Symbol typeSymbol = _symbols[offset + 2];
             Symbol argsSymbol = _symbols[offset + 3];
             Symbol paramsSymbol = _symbols[offset + 5];
             return new NewObjectNode(typeSymbol, argsSymbol, paramsSymbol);
         }
        },
        new Action() {
                         // The element list at the second position is passed as its Symbol, not
                         // unwrapped. MapNode in the next action gets its list the same way.
                         public Symbol reduce(Symbol[] _symbols, int offset)
                         {
                             Symbol listSymbol = _symbols[offset + 2];
                             return new CollectionNode(listSymbol);
                         }
           },

        new Action() {
                         public Symbol reduce(Symbol[] _symbols, int offset)
                         {
                             Symbol listSymbol = _symbols[offset + 2];
                             return new MapNode(listSymbol);
                         }
           },
        new Action()
        {
         // List start for the adjacent-item append that follows, which adds the second symbol each
         // time.
         public Symbol reduce(Symbol[] _symbols, int offset)
         {
             ArrayList lst = new ArrayList();
             lst.add(_symbols[offset + 1]);
             return new Symbol(lst);
         }
        },
        new Action()
        {
         public Symbol reduce(Symbol[] _symbols, int offset)
         {
             ((ArrayList)_symbols[offset + 1].value).add(_symbols[offset + 2]);
             return _symbols[offset + 1];
         }
        },
        new Action()
        {
                         // Name and path are adjacent, at the first and second positions.
                         public Symbol reduce(Symbol[] _symbols, int offset)
                         {
                             Symbol nameSymbol = _symbols[offset + 1];
                             Symbol pathSymbol = _symbols[offset + 2];
                             return new PathNode(nameSymbol, pathSymbol);
                         }
           },
        new Action()
        {
                         // The name list is unwrapped to an ArrayList, while the arguments at the
                         // third position stay a Symbol.
                         public Symbol reduce(Symbol[] _symbols, int offset)
                         {
                             Symbol nameSymbolList = _symbols[offset + 1];
                             ArrayList nameList = (ArrayList)nameSymbolList.value;
                             Symbol argsSymbol = _symbols[offset + 3];
                             return new NameMethodNode(nameList, argsSymbol);
                         }
           },
        new Action()
        {
                         // Target at the first position, method name at the third, arguments at
                         // the fifth.
                         public Symbol reduce(Symbol[] _symbols, int offset)
                         {
                             Symbol targetSymbol = _symbols[offset + 1];
                             Symbol nameSymbol = _symbols[offset + 3];
                             Symbol argsSymbol = _symbols[offset + 5];
                             return new ExpressionMethodNode(targetSymbol, nameSymbol, argsSymbol);
                         }
           },
        new Action()
        {
         // A null literal gets a fresh LiteralNode each time, while true and false below return
         // shared constants.
         public Symbol reduce(Symbol[] _symbols, int offset)
         {
             return new LiteralNode(null);
         }
        },
        new Action()
        {
         public Symbol reduce(Symbol[] _symbols, int offset)
         {
             return LiteralNode.TRUE_NODE;
         }
        },
        new Action()
        {
         public Symbol reduce(Symbol[] _symbols, int offset)
         {
             return LiteralNode.FALSE_NODE;
         }
        },
        new Action()
        {
         // The token's value, whatever object the scanner stored on the Symbol, becomes the
         // literal. The next action does the same for a second rule.
         public Symbol reduce(Symbol[] _symbols, int offset)
         {
             Symbol valueSymbol = _symbols[offset + 1];
             return new LiteralNode(valueSymbol.value);
         }
        },
        new Action()
        {
         public Symbol reduce(Symbol[] _symbols, int offset)
         {
             Symbol valueSymbol = _symbols[offset + 1];
             return new LiteralNode(valueSymbol.value);
         }
        },
        new Action()
        {
         // List start for an append that skips the middle symbol between items; the same pair of
         // actions follows once more below.
         public Symbol reduce(Symbol[] _symbols, int offset)
         {
             ArrayList lst = new ArrayList();
             lst.add(_symbols[offset + 1]);
             return new Symbol(lst);
         }
        },
        new Action() {
         public Symbol reduce(Symbol[] _symbols, int offset)
         {
             ((ArrayList)_symbols[offset + 1].value).add(_symbols[offset + 3]);
             return _symbols[offset + 1];
         }
        },
        new Action()
        {
            public Symbol reduce(Symbol[] _symbols, int offset)
            {
                ArrayList lst = new ArrayList();
                lst.add(_symbols[offset + 1]);
                return new Symbol(lst);
            }
        },
        new Action() {
         public Symbol reduce(Symbol[] _symbols, int offset)
         {
             ((ArrayList)_symbols[offset + 1].value).add(_symbols[offset + 3]);
             return _symbols[offset + 1];
         }
        },
        new Action() {
                     // Key at the first position, value at the third, repeating the two-symbol
                     // KeyValue action further up.
                     public Symbol reduce(Symbol[] _symbols, int offset) {
                         Symbol keySymbol = _symbols[offset + 1];
                         Symbol valueSymbol = _symbols[offset + 3];
                         return new KeyValue(keySymbol, valueSymbol);
                     }
        },
        RETURN2

};

    /**
     * Called by beaver's parse loop on each reduction, with the rule number from the tables and
     * the stack offset just below the rule's first symbol. The lookup is a plain array index, so a
     * rule number outside the array throws ArrayIndexOutOfBoundsException. The returned Symbol
     * takes the place of the right-hand-side symbols on the stack.
     */
    protected Symbol invokeReduceAction(int rule_num, int offset)
    {
        return actions[rule_num].reduce(_symbols, offset);
    }

    /**
     * Each instance builds its own actions array, but all instances share the static tables.
     * setReport can be called after construction and before parsing.
     */
    public Parser()
    {
        super(PARSING_TABLES);
    }
}
