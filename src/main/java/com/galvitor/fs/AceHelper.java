/*
 * Translates access-control permissions between the text a user types and the
 * AccessControlExpression protos stored per table, column family and column. Fixed maps tie each
 * permission name to a DBAccessType at each level. getPermission and the JSON form of
 * getColumnPermission look each name up in a source, run its value through toPostfix and attach
 * the result as UTF-8 bytes. toPostfix parses infix u:, g:, r: and p terms with &, |, ! and
 * parentheses into space-separated postfix, turning user and group names into numeric ids; toInfix
 * reverses this and turns ids back into names. Both share a lazily created UnixUserGroupHelper.
 */
package com.galvitor.fs;

import com.google.common.collect.ImmutableMap;
import com.google.protobuf.ByteString;
import com.galvitor.fs.proto.Dbserver.AccessControlExpression;
import com.galvitor.fs.proto.Dbserver.DBAccessType;
import com.galvitor.fs.proto.Dbserver.TableAces;
import com.galvitor.security.UnixUserGroupHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;

import static com.galvitor.fs.proto.Dbserver.DBAccessType.*;

public class AceHelper {

  /**
   * Input string of the toPostfix call in progress; runCheck quotes it in error messages. It is
   * set before parsing starts and cleared only when toPostfix returns normally.
   */
  private static String CurrentPermission = null;
  /**
   * Position of the character toPostfix is reading, which runCheck brackets in its message. After
   * the loop it still holds the last index, so end-of-input errors point at the final character.
   */
  private static int index;
  private final static String APPENDPERM              = "appendperm";
  private final static String BULKLOADPERM            = "bulkloadperm";
  private final static String SPLITMERGEPERM          = "splitmergeperm";
  private final static String COMPRESSIONPERM         = "compressionperm";
  private final static String DELETEFAMILYPERM        = "deletefamilyperm";
  private final static String ENCRYPTPERM             = "encryptperm";
  private final static String MEMORYPERM              = "memoryperm";
  private final static String CREATERENAMEFAMILYPERM  = "createrenamefamilyperm";
  private final static String PACKPERM                = "packperm";
  private final static String READPERM                = "readperm";
  private final static String VERSIONSPERM            = "versionperm";
  private final static String WRITEPERM               = "writeperm";
  private final static String ACEADMINPERM            = "adminaccessperm";
  private final static String REPLPERM                = "replperm";
  private final static String VERSIONDEFAULTPERM      = "defaultversionperm";
  private final static String COMPRESSIONDEFAULTPERM  = "defaultcompressionperm";
  private final static String MEMORYDEFAULTPERM       = "defaultmemoryperm";
  private final static String WRITEDEFAULTPERM        = "defaultwriteperm";
  private final static String APPENDDEFAULTPERM       = "defaultappendperm";
  private final static String READDEFAULTPERM         = "defaultreadperm";
  private final static String ENCRYPTDEFAULTPERM      = "defaultencryptperm";
  /**
   * Created on first use by convertToId or convertToName and then shared by all later calls.
   */
  private static UnixUserGroupHelper ugHelper = null;
  public static final Log LOG = LogFactory.getLog(AceHelper.class);
  /**
   * Escape codes that colour the brackets around the failing character red in runCheck messages.
   */
  public static final String ANSI_RESET = "\u001B[0m";
  public static final String ANSI_RED = "\u001B[31m";

  /**
   * Table-level access types and their command-line names; tblAccessTypeMap holds the same pairs
   * reversed, so an entry added here needs its mirror there. ImmutableMap keeps insertion order,
   * which sets the order of the ACEs built from it.
   */
  public final static Map<DBAccessType, String> tblPermissionMap = new ImmutableMap.Builder()
    .put(ForcePack                  , PACKPERM)                .put(SplitMerge               , SPLITMERGEPERM)
    .put(SchemaAddRenameFamily      , CREATERENAMEFAMILYPERM)  .put(SchemaRemoveFamily       , DELETEFAMILYPERM)
    .put(TableSchemaAceAdmin        , ACEADMINPERM)            .put(BulkLoad                 , BULKLOADPERM)
    .put(Repl                       , REPLPERM)
    .build();

  /**
   * Reverse lookup from a table permission name to its access type.
   */
  public final static Map<String, DBAccessType> tblAccessTypeMap = new ImmutableMap.Builder()
    .put(PACKPERM                   , ForcePack)               .put(SPLITMERGEPERM           , SplitMerge)
    .put(CREATERENAMEFAMILYPERM     , SchemaAddRenameFamily)   .put(DELETEFAMILYPERM         , SchemaRemoveFamily)
    .put(ACEADMINPERM               , TableSchemaAceAdmin)     .put(BULKLOADPERM             , BulkLoad)
    .put(REPLPERM                   , Repl)
    .build();

  /**
   * Family access types keyed to the default names; getTablePermission reads these names at table
   * level and stores their values as the default ACEs for column families.
   */
  public final static Map<DBAccessType, String> cfDefPermissionMap =
    new ImmutableMap.Builder<DBAccessType, String>()
      .put(FamilySetMinMaxVersions    , VERSIONDEFAULTPERM)   .put(FamilySetCompressions    , COMPRESSIONDEFAULTPERM)
      .put(FamilyPinCFInMemory        , MEMORYDEFAULTPERM)    .put(FamilyReadData           , READDEFAULTPERM)
      .put(FamilyWriteData            , WRITEDEFAULTPERM)     .put(FamilyAppendData         , APPENDDEFAULTPERM)
      .put(FamilyEncryptData          , ENCRYPTDEFAULTPERM)
      .build();

  /**
   * The same seven family access types as cfDefPermissionMap, under the names used when setting
   * permissions on a single column family.
   */
  public final static Map<DBAccessType, String> cfPermissionMap =
      new ImmutableMap.Builder<DBAccessType, String>()
      .put(FamilySetMinMaxVersions    , VERSIONSPERM)         .put(FamilySetCompressions    , COMPRESSIONPERM)
      .put(FamilyPinCFInMemory        , MEMORYPERM)           .put(FamilyReadData           , READPERM)
      .put(FamilyWriteData            , WRITEPERM)            .put(FamilyAppendData         , APPENDPERM)
      .put(FamilyEncryptData          , ENCRYPTPERM)
      .build();
  public final static Map<String, DBAccessType> cfAccessTypeMap =
      new ImmutableMap.Builder<String, DBAccessType>()
      .put(VERSIONSPERM               , FamilySetMinMaxVersions)  .put(COMPRESSIONPERM    , FamilySetCompressions)
      .put(MEMORYPERM                 , FamilyPinCFInMemory)      .put(READPERM           , FamilyReadData)
      .put(WRITEPERM                  , FamilyWriteData)          .put(APPENDPERM         , FamilyAppendData)
      .put(ENCRYPTPERM                , FamilyEncryptData)
      .build();
  /**
   * The column level reuses four family names, so a name such as readperm resolves to a different
   * access type depending on which map it is looked up in.
   */
  public final static Map<DBAccessType, String> colPermissionMap =
      new ImmutableMap.Builder<DBAccessType, String>()
      .put(ColumnReadData         , READPERM)       .put(ColumnWriteData        , WRITEPERM)
      .put(ColumnAppendData       , APPENDPERM)     .put(ColumnEncrypt          , ENCRYPTPERM)
      .build();
  /**
   * Reverse of colPermissionMap.
   */
  public final static Map<String, DBAccessType> colAccessTypeMap =
      new ImmutableMap.Builder<String, DBAccessType>()
      .put(READPERM               ,ColumnReadData)   .put(WRITEPERM               ,ColumnWriteData)
      .put(APPENDPERM             ,ColumnAppendData) .put(ENCRYPTPERM             ,ColumnEncrypt)
      .build();

  /**
   * Union of the seven table names and the seven default family names. The anonymous subclass
   * fills itself in an instance initializer, so these sets must stay below the maps they read:
   * static fields initialize in textual order, and an earlier set would find the maps still null.
   */
  public final static Set<String> TABLE_PERMISSIONS = new HashSet<String>(){
    { addAll(tblPermissionMap.values());
      addAll( cfDefPermissionMap.values());
    }
  };

  /**
   * Names accepted for a column family, seven in all.
   */
  public final static Set<String> FAMILY_PERMISSIONS = new HashSet<String>(){
    { addAll(cfPermissionMap.values()); }
  };

  /**
   * Names accepted for a column, a subset of the family names.
   */
  public final static Set<String> COLUMN_PERMISSIONS = new HashSet<String>(){
    { addAll(colPermissionMap.values()); }
  };

  /**
   * Source of raw permission values keyed by permission name; getPermission skips any name for
   * which getCliParam returns null.
   */
  public interface DBPermission {
    public String getCliParam(String name) throws java.io.IOException;
  }

  /**
   * Help text listing the same names as the maps above; it is written out by hand, so a permission
   * added to a map must be added here too.
   */
  public static String getPermissionsListForShellHelp()
  {
    return "  For tables:\n" +
        "    \"splitmergeperm\"          Split and Merge Permission settings\n" +
        "    \"bulkloadperm\"            Bulk load Permission settings\n" +
        "    \"deletefamilyperm\"        Delete Family Permission settings\n" +
        "    \"createrenamefamilyperm\"  Add/Rename Family Permission settings\n" +
        "    \"packperm\"                Pack Permission settings\n" +
        "    \"adminaccessperm\"         Modify Admin access Permission settings\n" +
        "    \"replperm\"                Modfiy Replication Admin settings\n" +
        "    \"defaultappendperm\"       CF Append Default Permission\n" +
        "    \"defaultcompressionperm\"  CF Compression Default Permission\n" +
        "    \"defaultencryptperm\"      CF Encrypt Default Permission\n" +
        "    \"defaultmemoryperm\"       CF Memory Default Permission\n" +
        "    \"defaultreadperm\"         CF Read Default Permission\n" +
        "    \"defaultversionperm\"      CF Set Versions/TTL Default Permission\n" +
        "    \"defaultwriteperm\"        CF Write Default Permission\n\n" +
        "  For column families:\n" +
        "    \"appendperm\"              Append Permissions\n" +
        "    \"compressionperm\"         Compression Permissions\n" +
        "    \"encryptperm\"             Encrypt Permissions\n" +
        "    \"memoryperm\"              Memory Permissions\n" +
        "    \"readperm\"                Read Permissions\n" +
        "    \"versionperm\"             Set Versions/TTL Permissions\n" +
        "    \"writeperm\"               Write Permissions\n\n" +

        "  For column qualifiers:\n" +
        "    \"appendperm\"              Append Permissions\n" +
        "    \"encryptperm\"             Encrypt Permissions\n" +
        "    \"readperm\"                Read Permissions\n" +
        "    \"writeperm\"               Write Permissions";
  }


  /**
   * toInfix - Converts from postfix (Reverse Polish notation) access permission expression to human-readable infix expression
   *
   * @param postfix postfix access permission expression
   * @return string with infix expression
   * @throws IOException
   */
  public static String toInfix(String postfix) throws IOException {
    // Null or empty postfix yields an empty infix string rather than an error.
    if (postfix == null || postfix.length() == 0) {
      return "";
    }
    String and = "&";
    String or = "|";
    String notOp = "!";
    String opp;
    boolean isOper;

    Stack<String> expression = new Stack<String>();
    // Tokens are separated by single spaces, as toPostfix writes them; empty tokens from repeated
    // spaces are dropped further down.
    for (String token : postfix.split(" ")) {
      isOper = false;
      opp = "";
      // opp holds the other binary operator. An operand that already contains it outside
      // parentheses must be parenthesised, so that mixed & and | keep their grouping in the output.
      if (token.equals(and)) { opp = or; isOper = true;} // '&' - operator
      else if (token.equals(or)) { opp = and; isOper = true;} // '|' - operator
      else if (token.equals("!")) { isOper = true;} // '!' - operator

      if (isOper) {
        // if expression contains more operators than expressions
        if (expression.empty()) conversionError("Unbalanced expression");
        // The first pop is the right operand, since postfix pushes the left one first.
        String popped_expression = expression.pop();

        // this is binary operator
        if (!opp.equals("")) {
          if (expression.empty()) conversionError("Unbalanced expression");
          String popped_expression_2 = expression.pop();

          // need to protect original expression if operators for both poped expressions not match
          if (hasTopLevel(popped_expression, opp)) {
            popped_expression = "(" + popped_expression + ")";}
          if (hasTopLevel(popped_expression_2, opp)) {
            popped_expression_2 = "(" + popped_expression_2 + ")";}

          expression.push(popped_expression_2 + " " + token + " " + popped_expression);
        } else {
          // this is unary operator
          if (popped_expression.contains(and) || popped_expression.contains(or)) {
              expression.push(token + "(" + popped_expression + ")");
          } else {
            expression.push(token + popped_expression);
          }
        }
      } else {
        // Operands go through convertToName, which turns u: and g: ids back into names; r: and p
        // tokens pass through unchanged.
        if (!token.isEmpty())
          expression.push(convertToName(token));
      }
    }

    // More than 1 expression left
    if (expression.size() != 1) conversionError("Converting expression contains more expressions than operators");
    // Reached only when exactly one expression remains; input such as 'r:a r:b' with no operator
    // leaves two and raises an error just above.
    return expression.pop();
  }

  /** Whether op occurs in the expression outside any parentheses. */
  private static boolean hasTopLevel(String expression, String op) {
    // Parentheses raise and lower depth, so the operator counts only when it sits outside every
    // pair. Only the first character of op is compared, which is enough for the one-character
    // operators passed in.
    int depth = 0;
    for (char c : expression.toCharArray()) {
      if (c == '(') depth++;
      else if (c == ')') depth--;
      else if (depth == 0 && c == op.charAt(0)) return true;
    }
    return false;
  }

  /**
   * Wraps the message in an IOException; unlike runCheck, toInfix errors carry no position.
   */
  private static void conversionError(String message) throws IOException {
    throw new IOException("An error has occurred " + message);
  }

  /**
   * toPostfix - Converts from "tradition" infix expresion (used by humans) to postfix one (Reverse Polish Notation)
   * (normal human infix), user must specify u:, r: or g:  or use p
   *
   * Understands:
   * & - for AND
   * | - for OR
   * ! - NOT
   * p - Public
   * & and | cannot be combined within the same parentheses level.
   * User and group names are converted to uid/gid.
   *
   * @param permission an infix expression
   * @return String with postfix expression
   * @throws IOException
   */
  public static String toPostfix(String permission) throws IOException {
    // Blank input gives an empty postfix string; a lone 'p' is returned as is, since
    // checkExpression rejects p anywhere else.
    if (permission == null || permission.trim().length() == 0) {
      return "";
    }
    permission = permission.trim();
    if (permission.equals("p")) {
      return permission;
    }

    Stack<Character> operatorStack = new Stack<Character>();
    StringBuilder current = new StringBuilder();
    StringBuilder result = new StringBuilder(permission.length());
    String operOrder = null;
    int subexpr = 0;
    // Records which binary operator each parentheses depth has used, so that a second, different
    // one at the same depth is rejected; subexpr is the current depth.
    HashMap<Integer, Character> subexpr_oper = new HashMap<Integer, Character>();
    // True after an operand or a closing parenthesis, when only an operator, ')' or a space may
    // come next.
    boolean expectOper = false;
    CurrentPermission = permission;

    for (int i = 0; i < permission.length(); i++) {
      index = i;

      char ch = permission.charAt(i);
      operOrder = getOperatorPrecedence(ch);

      // Any non-null precedence ends the current term: operators, parentheses and spaces all flush
      // it through checkExpression, which validates it and converts names to ids.
      if (operOrder != null) {
        // Clear expression if exists
        if (current.length() > 0) {
          result.append(checkExpression(current));
          current = new StringBuilder();
          expectOper = true;
        }

        // Operator precedence
        if (!operOrder.equals("")) {
          // Check for expecting expression in case of not
          if (operOrder.equals("!")) {
            // current was just flushed, so this fails exactly when a not follows an operand or
            // ')', as in 'u:1 !u:2'.
            runCheck((expectOper || current.length() > 0), "Expected 'not' to proceed expression");
          } else {
            runCheck(expectOper == false, "Expected expression, operator '" + ch + "' was given");
            // The first & or | at a depth claims it. For 'u:1 & u:2 | g:3', the '|' finds '&'
            // already recorded at depth 0 and the parse fails, so mixed operators need
            // parentheses.
            if (!subexpr_oper.containsKey(Integer.valueOf(subexpr))) {
              subexpr_oper.put(subexpr, Character.valueOf(ch));
            } else {
              runCheck(subexpr_oper.get(Integer.valueOf(subexpr)) != ch, "Cannot combine & and | without using parenthesies ( )");
            }
          }

          // Operators of equal or higher precedence are popped first. For "u:1 & u:2 | g:3", '|'
          // pops '&', which gives "u:1 u:2 & g:3 |". A '!' pops nothing: its operand follows it.
          result.append(checkStack(ch == '!' ? "" : operOrder, operatorStack));
          // Example: in '!u:1 & u:2' the '&' pops the waiting '!', giving 'u:1 ! u:2 &'.
          expectOper = false;
          operatorStack.push(ch);
          continue;
        }
        // A '(' must start an operand; it stays on the stack as a barrier, because checkStack pops
        // only operator characters.
        if (ch == '(') {
          runCheck(expectOper, "Expected parentheses to follow operator");
          operatorStack.push(ch);
          subexpr++;
        } else if (ch == ')') {
          runCheck(expectOper == false, "Expected expression to proceed end parentheses");
          // have to carry it out even if expectOper is true
          expectOper = true;
          // Pops every operator down to the matching '(', which is discarded below. Example: in
          // '(u:1 & u:2) | g:3' the '&' is emitted here, and the whole input becomes 'u:1 u:2 &
          // g:3 |'.
          result.append(checkStack("!&|", operatorStack));

          subexpr_oper.remove(Integer.valueOf(subexpr));
          subexpr--;
          // A ')' with no open '(' drives the depth below zero.
          runCheck(subexpr < 0, "Mismatched parenthesies");

          // Removes the '(' that checkStack left on top.
          operatorStack.pop();
        }
        // Skip spaces
      } else {
        // Two terms separated only by a space, such as 'u:1 u:2', fail here.
        runCheck(expectOper, "Expected operator and got expression instead");
        expectOper = false;
        current.append(ch);
      }
    }
    // Flushes a term that runs to the end of the input.
    if (current.length() > 0) {
      result.append(checkExpression(current));
      expectOper = true;
    }

    // Clearing up stack
    while (!operatorStack.empty()) {
      // Leftover operators are appended in pop order and any '(' entries are dropped; unbalanced
      // ones are caught by the depth check below.
      if (operatorStack.peek() != '(') {
        result.append(" ");
        result.append(operatorStack.pop());
      }
      else
        operatorStack.pop();

    }
    // An expression may not end with an operator or lack a final term, as in 'u:1 &' or a lone
    // '!'.
    runCheck(!expectOper, "Expression ended with operator");
    runCheck(subexpr != 0, "Mismatched parentheses");
    // Reset only on the success path.
    index = -1;
    CurrentPermission = null;
    return result.toString().trim();
  }

  /**
   * checkStack for operators < current operator precedence
   *
   * @param validators string with precendence
   * @param oper stack
   * @return StringBuilder with operator, if precedence is breached
   */
  private static StringBuilder checkStack(String validators, Stack<Character> oper) {
    StringBuilder result = new StringBuilder();
    // Verifing the string for precedence
    while (!oper.empty() && validators.indexOf(oper.peek()) > -1) {
      result.append(" ");
      result.append(oper.pop());
    }
    return result;
  }

  /**
   * getOperatorPrecedence creates operator precedence string
   */
  private static String getOperatorPrecedence(Character ch) {
    String operOrder;
    // Returns null for characters that belong to a term, an empty string for parentheses and
    // spaces, and for each operator the set of operators it pops from the stack.
    switch(ch.charValue()) {
      // '|' binds weakest, so it pops !, & and |. '&' pops ! and &. '!' marks the not operator.
      case '|': operOrder = "!&|"; break;
      case '&': operOrder = "!&"; break;
      case '!': operOrder = "!"; break;
      case '(': operOrder = ""; break;
      case ')': operOrder = ""; break;
      case ' ': operOrder = ""; break;
      default: operOrder = null; break;
    }
    return operOrder;
  }

  /**
   * Converts the id to username
   */
  private static String convertToName(String current) throws IOException {
    // Tokens not starting with u or g, such as r: roles or p, are returned unchanged.
    String idToName = current;
    if (ugHelper == null) {
      ugHelper = new UnixUserGroupHelper();
    }

    try {
      if (current.charAt(0) == 'u') {
        // The id after the two-character prefix must be an integer; any other text raises an
        // IOException.
        idToName = "u:" + ugHelper.getUsername(Integer.parseInt(current.substring(2)));
      } else if (current.charAt(0) == 'g'){
        idToName = "g:" + ugHelper.getGroupname(Integer.parseInt(current.substring(2)));
      }
    }
    catch(NumberFormatException e) {
      throw new IOException("Error processing \"" + current + "\". Cannot extract uid/gid from this value.");
    }
    catch(SecurityException se) {
      // A failed lookup is only logged, and the numeric token is returned as is.
      LOG.error("Error processing ID: \"" + current + "\" : " + se.getMessage());
    }
    return idToName;
  }

  /**
   * Converts the user or group name to uid or gid respectively.
   */

  private static StringBuilder convertToId(StringBuilder current) throws IOException {
    if (ugHelper == null) {
      ugHelper = new UnixUserGroupHelper();
    }

    // Text after the prefix; checkExpression has already ensured that it is not empty.
    String id = current.substring(2);
    try {
      try {
        // Try to parse an integer
        int intId = Integer.parseInt(id);
        // Numeric ids are kept as given but normalized by the parse, so 'u:007' becomes 'u:7'.
        current = new StringBuilder(current.charAt(0)+":"+intId);
      } catch (NumberFormatException e) {
        // If the number cannot be parsed, it is either user or group name
        if (current.charAt(0) == 'u') {
          // Name lookups go through ugHelper; a SecurityException from it becomes an IOException
          // below.
          current = new StringBuilder("u:" + ugHelper.getUserId(id));
        } else if (current.charAt(0) == 'g'){
          current = new StringBuilder("g:" + ugHelper.getGroupId(id));
        } // Can't be anything else
      }
    } catch(SecurityException se) {
      throw new IOException("Error occured. " + se.getMessage());
    }

    return current;
  }

  /**
   * checkExpression validates operator (should correspond to user | group | role format)
   * and converts user and group names to uid and gid respectively
   *
   * @throws IOException
   */
  private static StringBuilder checkExpression(StringBuilder current) throws IOException {
    // Checking that expression starts with correct operator
    runCheck("ugrp".indexOf(current.charAt(0)) == -1, "Expected permission to start with one of 'ugrp'");
    // Check operator validity
    if (current.charAt(0) == 'p') {
      // Always throws: a p term is valid only as the whole expression, which toPostfix returns
      // before parsing.
      runCheck(true, "Expected 'p' to be by itself.");
    } else {
      // Example: 'u' alone fails here, and 'u:' fails the next check because it has no name.
      runCheck(current.length() < 2 || current.charAt(1) != ':', "Expected ':' to follow 'urg'");
      runCheck(current.length() < 3, "Expected user/group/role name to follow ':'");
      // Convert user/group name to id
      if (current.charAt(0) != 'r') { // if this is not role
        // Role names are kept as text; only u and g terms become numeric ids.
        current = convertToId(current);
      }
    }
    // The leading space separates this term from earlier output; toPostfix trims the one at the
    // very start.
    current.insert(0, " ");
    return current;
  }

  /**
   * runCheck throws IOException with specific string if value is true.
   */
  private static void runCheck(boolean check, String value) throws IOException {
    if (check) {
      // Example: for 'u:1 &', which ends at index 4, the message shows 'u:1 [&]' with red brackets
      // and reports position 4.
      throw new IOException("Error occured '" +
              CurrentPermission.substring(0, index) +
              ANSI_RED + "[" + ANSI_RESET + CurrentPermission.charAt(index) + ANSI_RED+ "]" + ANSI_RESET +
              CurrentPermission.substring(index + 1) + "'" + " at position '" + index + "'. " + value);
    }
  }

  /**
   * Only permission names present as JSON keys become ACEs; each value is parsed by toPostfix, and
   * its errors propagate to the caller.
   */
  public static ArrayList<AccessControlExpression>getColumnPermission(JSONObject json) throws IOException, JSONException{
    ArrayList<AccessControlExpression> ace = new ArrayList<AccessControlExpression>();
    for (Map.Entry<DBAccessType, String> entry : colPermissionMap.entrySet()) {
      String val = entry.getValue();
      if (json.has(val)) {
        ace.add(AccessControlExpression.newBuilder().setAccessType(entry.getKey())
                .setBooleanExpression(ByteString.copyFromUtf8(AceHelper.toPostfix(json.getString(val)))).build());
      }
    }
    return ace;
  }

  /**
   * Both lists come from the same source: table names fill aces and the default family names fill
   * defaultColumnFamilyAces.
   */
  public static TableAces getTablePermission(DBPermission dbperm) throws IOException {
    return TableAces.newBuilder()
            .addAllAces(getPermission(dbperm, tblPermissionMap))
            .addAllDefaultColumnFamilyAces(getPermission(dbperm, cfDefPermissionMap))
            .build();
  }

  public static ArrayList<AccessControlExpression> getColumnPermission(DBPermission dbperm) throws IOException{
    return getPermission(dbperm, colPermissionMap);
  }

  public static ArrayList<AccessControlExpression> getCfPermission(DBPermission dbperm) throws IOException{
    return getPermission(dbperm, cfPermissionMap);
  }

  /**
   * Asks the source for every name in permissionMap, in map order, and skips names for which it
   * returns null. A blank value still yields an ACE with an empty expression, because toPostfix
   * returns an empty string for it.
   */
  private static ArrayList<AccessControlExpression> getPermission(DBPermission cliClass, Map<DBAccessType, String> permissionMap)
          throws IOException {
    ArrayList<AccessControlExpression> ace = new ArrayList<AccessControlExpression>();
    for (Map.Entry<DBAccessType, String> entry : permissionMap.entrySet()) {
      String val = cliClass.getCliParam(entry.getValue());
      if (val != null) {
        ace.add(AccessControlExpression.newBuilder().setAccessType(entry.getKey())
                .setBooleanExpression(ByteString.copyFromUtf8(AceHelper.toPostfix(val))).build());
      }
    }
    return ace;
  }
}
