/*
 * Parses a filter query parameter into a Filter tree. Input that looks like JSONPath becomes
 * JSONPathFilter nodes; it is split on the OR_JSONPATH operator outside double quotes, and each
 * piece is checked with JsonPath.compile. Other input is split on &, ;, ( and ) and rearranged
 * into postfix order, with ; flushing pending & operators. It is then folded on a stack into
 * FilterGroup nodes whose leaves come from createFilterCondition. Each leaf passes through the
 * IEncryptedSearchModifier before it enters the tree.
 */
package com.mellano.msbase.queryparameters;

import com.mellano.msbase.queryparameters.config.DisabledEncryptedSearchModifier;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.JsonPathException;
import com.jayway.jsonpath.Predicate;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provide support to parse requested URL filter parameter to internal entities.
 */
public class FilterParameterParser implements IFilterParameterParser {

    /**
     * Initialised so the parser still works when it is built without injection; an injector
     * replaces this with the bound modifier.
     */
    @Inject
    private IEncryptedSearchModifier encryptedSearchModifier = new DisabledEncryptedSearchModifier();

    /**
     * Pattern of a single filter condition: field name, operator and value
     */
    private static final Pattern FILTER_CONDITION_REGEX = Pattern.compile("^([\\w\\.\\.@\\-]+)(==|!=|=@|!@|<=|<|>=|>|=~|!~)(.+)$");

    /**
     * the expression splitter regex, formatted with the JSONPath "or" operation. Will use the regex to ignore splitter
     * in case it is in quotes. <br/>
     * Explanation: <br/>
     * (?= - look ahead; <br/>
     * (?:[^"]*"[^"]*")* - ignore (0 or more times) any number of characters that start with 0 or more non-quote
     * characters and a quote; <br/>
     * [^"]* - ignore any number of non-quote characters; <br/>
     * $ - the end of the string (we only want non-quoted operators). <br/>
     */
    private static final String JSONPATH_EXPRESSION_SPLITTER_REGEX = "%s(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)";

    /**
     * Logger used to log all errors for this class
     */
    final Logger logger = LoggerFactory.getLogger(FilterParameterParser.class);

    @Override
    public Filter parseFilter(List<String> filterValues) {

        // If any single value looks like JSONPath, all values are joined with commas and treated
        // as one JSONPath expression, including any plain conditions among them.
        if (isJSONPathExpression(filterValues)) {
            return createJsonPathFilterTree(filterValues.stream().collect(Collectors.joining(",")));
        }

        // because in case of list the requested parameters delimiter is & and not ; we
        // here combine
        // the parameters into one String
        // to fit for common parsing and keep ability to parse combination of both "&"
        // and ";" operations
        StringBuilder filters = new StringBuilder();
        // Example: the values "a==1" and " b==2 " become (a==1)&(b==2)&, and the trailing & is
        // later skipped by createFilterTree because only one operand is then on the stack.
        for (String filterValue : filterValues) {
            String filterValueTrimmed = filterValue.trim();
            if (filterValueTrimmed.length() > 0) {
                // in case of List of filterValue each filter should be surrounded by brackets
                // "()"
                // in order to be parsed
                filters.append("(");
                filters.append(filterValueTrimmed);
                filters.append(")");
                filters.append("&"); // and operator between the conditions will take out the results
            }
        }

        // An empty list, or one holding only blank values, gives an empty string; it yields no
        // tokens and ends in the single-root FilterParsingException.
        String filterStr = filters.toString();
        return parseFilter(filterStr);
    }

    @Override
    public Filter parseFilter(String filterStr) {

        if (isJSONPathExpression(filterStr)) {
            return createJsonPathFilterTree(filterStr);
        }

        List<String> postfix = getPostfixNotation(filterStr);
        return createFilterTree(postfix);
    }

    private Filter createFilterTree(List<String> postfix) {
        
        Stack<Filter> stack = new Stack<>();
        for (String token : postfix) {
            if ("&".equals(token) || ";".equals(token)) {
                // A surplus operator, such as the trailing & added by the list overload, is
                // ignored rather than reported.
                if (stack.size() < 2) { // there can be extra symbols & or ;
                    logger.debug("extra symbols");
                    continue;
                }
                Filter obj1Conditions = stack.pop();
                Filter obj2Conditions = stack.pop();
                if (obj1Conditions == null || obj2Conditions == null) {
                    throw new FilterParsingException("Cannot parse input filter string. There may be mismatch in parenthesis.");
                }

                // If either operand is already a group whose operation prints as this token, the
                // other operand joins that group instead of a new nested group being made, so
                // a&b&c (postfix a b c & &) ends as one group [a, b, c].
                if (FilterGroup.class.isAssignableFrom(obj1Conditions.getClass())) {
                    FilterGroup obj1FilterConditions = (FilterGroup) obj1Conditions;
                    if (obj1FilterConditions.getOperation().toString().equals(token)) {
                        obj1FilterConditions.addFilterOnHead(obj2Conditions);
                        stack.push(obj1FilterConditions);
                        continue;
                    }
                }
                if (FilterGroup.class.isAssignableFrom(obj2Conditions.getClass())) {
                    FilterGroup obj2FilterConditions = (FilterGroup) obj2Conditions; // objet2 ConditionTree
                    if (obj2FilterConditions.getOperation().toString().equals(token)) {
                        obj2FilterConditions.addFilterOnHead(obj1Conditions);
                        stack.push(obj2FilterConditions);
                        continue;
                    }
                }
                FilterGroup newConditions = new FilterGroup(Operation.fromSymbol(token));
                // Adding the right operand and then the left at the head leaves them in source
                // order, left before right.
                newConditions.addFilterOnHead(obj1Conditions);
                newConditions.addFilterOnHead(obj2Conditions);
                stack.push(newConditions);
            } else {
                stack.push(createFilterCondition(token));
            }
        }
        // Empty input, or operands with no operator between them such as (a==1)(b==2), leave a
        // stack size other than one.
        if (stack.size() != 1) {
            throw new FilterParsingException("tree root can be just one.");
        }
        return stack.get(0);
    }

    private List<String> getPostfixNotation(String filterValue) {

        Stack<String> stack = new Stack<>();
        List<String> postfix = new ArrayList<>();
        // Delimiters are returned as tokens, so any literal &, ;, ( or ) inside a condition splits
        // it apart.
        StringTokenizer tokenizer = new StringTokenizer(filterValue, "&;()", true);

        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            // & is pushed without popping anything, while ; first moves every pending & to the
            // output, so & binds tighter: a;b&c gives a b c & ; and a&b;c gives a b & c ;.
            if ("&".equals(token) || "(".equals(token)) {
                stack.push(token);
            } else if (";".equals(token)) {
                while (!stack.isEmpty() && "&".equals(stack.peek())) {
                    postfix.add(stack.pop());
                }
                stack.push(token);
            } else if (")".equals(token)) {
                // Pops back to the nearest (. An unmatched ) just empties the stack. An unmatched
                // ( stays on it, is flushed into the output at the end and then fails the
                // condition pattern.
                while (!stack.isEmpty()) {
                    if ("(".equals(stack.peek())) {
                        stack.pop();
                        break;
                    }
                    postfix.add(stack.pop());
                }
            } else {
                postfix.add(token);
            }
        }

        while (!stack.isEmpty()) {
            postfix.add(stack.pop());
        }

        return postfix;
    }

    protected FilterCondition createFilterCondition(String conditionString) {

        Matcher matcher = FILTER_CONDITION_REGEX.matcher(conditionString);

        // The field part may contain only word characters, dots, @ and hyphens, and the value must
        // be non-empty, so name== fails here.
        if (!matcher.matches()) {
            throw new FilterParsingException(String.format("Condition: \"%s\" does not match the pattern: \"%s\"", conditionString,
                    FILTER_CONDITION_REGEX));
        }

        FilterCondition filterCondition = new FilterCondition();

        filterCondition.setFieldName(matcher.group(1));
        // Two-character operators come before < and > in the pattern's alternation, so <= is never
        // read as < followed by a value starting with =.
        filterCondition.setOperator(FilterOperator.getEnumByValue(matcher.group(2)));
        String valueStr = matcher.group(3);

        String[] values;
        // Only == and != take a list, split on commas with any surrounding whitespace, e.g.
        // status==a , b gives [a, b]; other operators keep commas inside the single value, as a
        // regex may need.
        if ((filterCondition.getOperator() == FilterOperator.EQUAL || filterCondition.getOperator() == FilterOperator.NOT_EQUAL)) {
            values = valueStr.split("\\s*,\\s*");
        } else {
            values = new String[]{valueStr};
        }

        List<String> valueList = new ArrayList<>(values.length);                
        for (String value : values) {
            // Decoding happens after the split, so a comma produced by decoding no longer splits
            // the value.
            valueList.add(DecoderUtils.decode(value));
        }
                
        filterCondition.setValues(valueList);

        // The condition returned may be a new object with a different field name and hashed
        // values, not the one built above.
        return encryptedSearchModifier.updateConditionForEncryptedSearch(filterCondition);
    }

    
    /**
     * A string starting with $ or [ is treated as JSONPath; any other string must fail the plain
     * condition pattern and contain [?(.
     */
    private boolean isJSONPathExpression(String filterStr) {
    	return filterStr.startsWith("$") || filterStr.startsWith("[") || checkForFilterExpression(filterStr);
    }

    private boolean isJSONPathExpression(List<String> filterStr) {
        return filterStr.stream().anyMatch( s -> isJSONPathExpression(s));
    }

    /**
     * The pattern check comes first, so a plain condition whose value happens to contain [?( is
     * still parsed as a condition.
     */
    private boolean checkForFilterExpression(String filterStr) {
    	return !FILTER_CONDITION_REGEX.matcher(filterStr).matches() && filterStr.contains("[?(");
    }

    private Filter createJsonPathFilterTree(String filterStr) {
        // The -1 limit keeps trailing empty pieces, so every separator found yields an entry, even
        // one at either end.
        String[] filterExpressions = filterStr.split(String.format(JSONPATH_EXPRESSION_SPLITTER_REGEX, Operation.OR_JSONPATH), -1);

        // Only a split into two or more pieces makes a group; a single expression is validated and
        // returned as a bare JSONPathFilter.
        if (filterExpressions.length > 1) {
            FilterGroup filterGroup = new FilterGroup(Operation.OR_JSONPATH);
            for (String filterExpression : filterExpressions) {
                validateJsonPathExpressions(filterExpression);
                filterGroup.addFilter(new JSONPathFilter(filterExpression));
            }
            return filterGroup;
        } else {
            validateJsonPathExpressions(filterStr);
            return new JSONPathFilter(filterStr);
        }
    }

    private void validateJsonPathExpressions(String filterStr) {
        try {
            // Compiling with no predicates only checks the path's syntax; nothing is evaluated
            // against a document here.
            JsonPath.compile(filterStr, new Predicate[] {});
        } catch (JsonPathException exception) {
            throw new FilterParsingException(String.format("Failed to parse jsonpath '%s', error '%s'", filterStr, exception.getMessage()));
        }
    }

}
