/*
 * Checks AceHelper's conversion between two forms of access control expressions: as typed, with
 * user and group names, and the postfix form with numeric ids. It also checks how AceHelper builds
 * table, column family and column permissions from named settings.
 */
package com.galvitor.fs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.List;

import org.junit.Test;

import com.galvitor.fs.proto.Dbserver.AccessControlExpression;
import com.galvitor.fs.proto.Dbserver.DBAccessType;
import com.galvitor.fs.proto.Dbserver.TableAces;

/** Access control expressions as users type them and as tables store them. */
public class AceHelperTest {

  @Test
  public void expressionsToPostfixAndBack() throws IOException {
    // Names become ids, with root as 0, and operands come before their operator, with ! after the
    // operand it negates. toInfix maps the ids back to names and restores the parentheses.
    String postfix = AceHelper.toPostfix("(u:root | g:root) & !u:0");
    assertEquals("u:0 g:0 | u:0 ! &", postfix);
    assertEquals("(u:root | g:root) & !u:root", AceHelper.toInfix(postfix));
    assertEquals("p", AceHelper.toPostfix("p"));
    // Blank input yields an empty expression, not an error.
    assertEquals("", AceHelper.toPostfix("   "));
    try {
      // Without parentheses, & and | at one depth are rejected with an IOException that names the
      // mix.
      AceHelper.toPostfix("u:root & g:root | u:root");
      fail("& and | at one depth");
    } catch (IOException expected) {
      assertTrue(expected.getMessage().contains("Cannot combine & and |"));
    }
  }

  /** A not before a not, and a negated group inside a group, keep their meaning both ways. */
  @Test
  public void negationsKeepTheirMeaning() throws IOException {
    assertEquals("u:0 g:0 ! ! &", AceHelper.toPostfix("u:root & !!g:root"));
    assertEquals("u:root & !!g:root", AceHelper.toInfix("u:0 g:0 ! ! &"));
    String grouped = "(!(u:root & g:root) | u:root) & g:root";
    // A round trip through postfix must give back the same text, including the parentheses and the
    // negated group.
    assertEquals(grouped, AceHelper.toInfix(AceHelper.toPostfix(grouped)));
  }

  @Test
  public void permissionsOfTablesFamiliesAndColumns() throws IOException {
    // The lambda answers only three permission names and returns null for the rest; with it,
    // exactly one family expression is expected.
    AceHelper.DBPermission perm = name -> name.equals("splitmergeperm") ? "u:root"
        : name.equals("defaultreadperm") || name.equals("readperm") ? "g:root | u:root" : null;
    TableAces table = AceHelper.getTablePermission(perm);
    assertEquals(DBAccessType.SplitMerge, table.getAces(0).getAccessType());
    assertEquals("u:0", table.getAces(0).getBooleanExpression().toStringUtf8());
    assertEquals(DBAccessType.FamilyReadData, table.getDefaultColumnFamilyAces(0).getAccessType());
    List<AccessControlExpression> family = AceHelper.getCfPermission(perm);
    assertEquals(1, family.size());
    assertEquals("g:0 u:0 |", family.get(0).getBooleanExpression().toStringUtf8());
    assertEquals(DBAccessType.ColumnReadData, AceHelper.getColumnPermission(perm).get(0).getAccessType());
  }
}
