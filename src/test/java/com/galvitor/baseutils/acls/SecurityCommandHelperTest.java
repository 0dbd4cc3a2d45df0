package com.galvitor.baseutils.acls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

import com.galvitor.fs.cldb.proto.CLDBProto.SecureObjectType;

public class SecurityCommandHelperTest {

  @Test
  public void clusterActionNamesToMaskAndBack() throws Exception {
    int mask = SecurityCommandHelper.convertActionsToMask("SS, cv", ",\\s*", SecureObjectType.OBJECT_TYPE_CLUSTER);
    assertEquals(Arrays.asList("login", "ss", "cv"),
        SecurityCommandHelper.formatActionMask(mask, SecureObjectType.OBJECT_TYPE_CLUSTER, true));
    assertEquals(Arrays.asList("Login access", "Start/stop services in the cluster", "Create volumes"),
        SecurityCommandHelper.formatActionMask(mask, SecureObjectType.OBJECT_TYPE_CLUSTER, false));

    int fc = SecurityCommandHelper.convertActionsToMask("fc", ",", SecureObjectType.OBJECT_TYPE_CLUSTER);
    assertTrue((fc & SecurityCommandHelper.CLUSTER_START_STOP_SERVICES_MASK) != 0);
    assertEquals("full control does not grant ACL edits", 0, fc & SecurityCommandHelper.CLUSTER_EDIT_ACL_MASK);
  }

  @Test
  public void volumeFullControlLeavesOutAdmin() throws Exception {
    int mask = SecurityCommandHelper.convertActionsToMask("fc", ",", SecureObjectType.OBJECT_TYPE_VOLUME);
    assertEquals(Arrays.asList("dump", "restore", "m", "d", "fc"),
        SecurityCommandHelper.formatActionMask(mask, SecureObjectType.OBJECT_TYPE_VOLUME, true));
    assertEquals(0, mask & SecurityCommandHelper.VOLUME_EDIT_ACL_MASK);
  }

  @Test
  public void unknownActionIsRefused() {
    try {
      SecurityCommandHelper.convertActionsToMask("login,ss", ",", SecureObjectType.OBJECT_TYPE_VOLUME);
      fail("login is not a volume action");
    } catch (Exception e) {
      assertEquals("unknown action: 'login': valid volume actions are: [dump, restore, m, d, a, fc]", e.getMessage());
    }
  }
}
