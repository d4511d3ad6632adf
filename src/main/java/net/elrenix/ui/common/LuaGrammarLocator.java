/*
 * Prism4j asks grammar for each code block's language. Only the exact name "lua" gets a grammar;
 * any other name, even in other case, gets null and stays plain. languages reports that single
 * name to Prism4j.
 */
package net.elrenix.ui.common;

import static io.noties.prism4j.Prism4j.pattern;
import static io.noties.prism4j.Prism4j.token;

import java.util.Collections;
import java.util.Set;
import java.util.regex.Pattern;

import io.noties.prism4j.GrammarLocator;
import io.noties.prism4j.Prism4j;

/**
 * The grammars the reader highlights code blocks with: Lua, the language of the app's projects
 * and manual. Other languages are shown plain.
 */
public class LuaGrammarLocator implements GrammarLocator {

    @Override
    public Prism4j.Grammar grammar(Prism4j prism4j, String language) {
        if (!"lua".equals(language)) return null;
        // Tokens are tried in this order. The comment and string patterns capture the run of '='
        // in a long bracket and require the same run to close it, as in [==[ ... ]==]. The string
        // token is greedy, so a string holding "--" still matches whole although comment is tried
        // first. function matches a name followed by '(', '{' or a quote, the call forms Lua
        // allows.
        return Prism4j.grammar("lua",
                token("comment", pattern(Pattern.compile("^#!.+|--(?:\\[(=*)\\[[\\s\\S]*?\\]\\1\\]|.*)", Pattern.MULTILINE))),
                token("string", pattern(Pattern.compile(
                        "([\"'])(?:(?!\\1)[^\\\\\\r\\n]|\\\\z(?:\\r\\n|\\s)|\\\\(?:\\r\\n|[\\s\\S]))*\\1|\\[(=*)\\[[\\s\\S]*?\\]\\2\\]"),
                        false, true)),
                token("number", pattern(Pattern.compile(
                        "\\b0x[a-f\\d]+\\.?[a-f\\d]*(?:p[+-]?\\d+)?\\b|\\b\\d+(?:\\.\\B|\\.?\\d*(?:e[+-]?\\d+)?\\b)|\\B\\.\\d+(?:e[+-]?\\d+)?\\b",
                        Pattern.CASE_INSENSITIVE))),
                token("keyword", pattern(Pattern.compile(
                        "\\b(?:and|break|do|else|elseif|end|for|function|goto|if|in|local|not|or|repeat|return|then|until|while)\\b"))),
                token("boolean", pattern(Pattern.compile("\\b(?:true|false|nil)\\b"))),
                token("function", pattern(Pattern.compile("(?!\\d)\\w+(?=\\s*(?:[({\"']))"))),
                token("operator", pattern(Pattern.compile("[-+*%^&|#]|//?|<[<=]?|>[>=]?|[=~]=?"))),
                token("punctuation", pattern(Pattern.compile("[\\[\\](){},;]|\\.+|:+"))));
    }

    @Override
    public Set<String> languages() {
        return Collections.singleton("lua");
    }
}
