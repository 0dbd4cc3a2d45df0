/*
 * Converts between action bit masks and short action names for cluster and volume access control.
 * Each action is one bit of an int, positioned by its CLDBProto action value, and the static masks
 * OR those bits into the sets tied to each operation. Full control is part of every mask except
 * the admin and ACL-edit ones. The static block fills two 64-slot tables, short name at even index
 * and long description at odd. formatActionMask reads those tables through getActionDescription to
 * turn a mask into names. convertActionsToMask parses a separated list of short names back into a
 * mask, adding implied bits for some cluster names.
 */
package com.galvitor.baseutils.acls;

import com.galvitor.fs.cldb.proto.CLDBProto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SecurityCommandHelper {

    /**
     * Each mask shifts 1 by a CLDBProto action value; Java uses only the low five bits of the
     * shift count, so values must stay below 32 to give distinct bits.
     */
    public static int CLUSTER_FULL_CONTROL_MASK
            = (1 << CLDBProto.ClusterActions.CLUSTER_FULL_CONTROL_VALUE);
    public static int CLUSTER_ADMIN_MASK
            = (1 << CLDBProto.ClusterActions.CLUSTER_ADMIN_VALUE);
    public static int CLUSTER_VOLUME_CREATE_MASK
            = (1 << CLDBProto.ClusterActions.CLUSTER_CREATE_VOLUMES_VALUE)
            | CLUSTER_FULL_CONTROL_MASK;
    /**
     * Login, create-volumes, start/stop-services and full-control bits all count for reading,
     * which matches convertActionsToMask setting the login bit together with ss and cv.
     */
    public static int CLUSTER_READ_MASK
            = (1 << CLDBProto.ClusterActions.CLUSTER_READ_ONLY_VALUE)
            | (1 << CLDBProto.ClusterActions.CLUSTER_CREATE_VOLUMES_VALUE)
            | (1 << CLDBProto.ClusterActions.CLUSTER_START_STOP_SERVICES_VALUE)
            | CLUSTER_FULL_CONTROL_MASK;

    public static int CLUSTER_EDIT_CONFIGURATION_MASK
            = CLUSTER_FULL_CONTROL_MASK;
    /**
     * Same bit as CLUSTER_ADMIN_MASK, and unlike most masks it does not include full control.
     */
    public static int CLUSTER_EDIT_ACL_MASK
            = (1 << CLDBProto.ClusterActions.CLUSTER_ADMIN_VALUE);
    public static int CLUSTER_VIEW_QUOTAS_MASK
            = CLUSTER_READ_MASK;
    public static int CLUSTER_SET_QUOTAS_MASK
            = CLUSTER_FULL_CONTROL_MASK;
    public static int CLUSTER_START_STOP_SERVICES_MASK
            = (1 << CLDBProto.ClusterActions.CLUSTER_START_STOP_SERVICES_VALUE)
            | CLUSTER_FULL_CONTROL_MASK;

    public static int VOLUME_FULL_CONTROL_MASK
            = (1 << CLDBProto.VolumeActions.VOLUME_FULL_CONTROL_VALUE);
    public static int VOLUME_ADMIN_MASK
            = (1 << CLDBProto.VolumeActions.VOLUME_ADMIN_VALUE);
    public static int VOLUME_CONTAINER_CREATE_DELETE_MASK
            = (1 << CLDBProto.VolumeActions.VOLUME_EDIT_CONFIGURATION_VALUE)
            | (1 << CLDBProto.VolumeActions.VOLUME_CAN_MIRROR_VALUE)
            | VOLUME_FULL_CONTROL_MASK;
    public static int VOLUME_DELETE_MASK
            = (1 << CLDBProto.VolumeActions.VOLUME_DELETE_VALUE)
            | VOLUME_FULL_CONTROL_MASK;
    public static int VOLUME_SNAPSHOT_CREATE_DELETE_MASK
            = (1 << CLDBProto.VolumeActions.VOLUME_EDIT_CONFIGURATION_VALUE)
            | VOLUME_FULL_CONTROL_MASK;

    /**
     * ORs cluster-action bits with the volume full-control bit in one int; cluster and volume
     * values index the same 32 bit positions.
     */
    public static int VOLUME_VIEW_CONFIGURATION_MASK
            = CLUSTER_READ_MASK | VOLUME_FULL_CONTROL_MASK;
    public static int VOLUME_EDIT_CONFIGURATION_MASK
            = (1 << CLDBProto.VolumeActions.VOLUME_EDIT_CONFIGURATION_VALUE) | VOLUME_FULL_CONTROL_MASK;
    public static int VOLUME_EDIT_SNAPSHOT_INTERVAL_MASK
            = VOLUME_SNAPSHOT_CREATE_DELETE_MASK | VOLUME_FULL_CONTROL_MASK;

    /**
     * Admin bit alone, without volume full control, as with the cluster ACL mask.
     */
    public static int VOLUME_EDIT_ACL_MASK
            = (1 << CLDBProto.VolumeActions.VOLUME_ADMIN_VALUE);
    public static int VOLUME_VIEW_CONTAINERS_MAP_MASK
            = (1 << CLDBProto.VolumeActions.VOLUME_CAN_DUMP_VALUE)
            | (1 << CLDBProto.VolumeActions.VOLUME_CAN_MIRROR_VALUE)
            | VOLUME_FULL_CONTROL_MASK;
    public static int VOLUME_DUMP_MASK
            = (1 << CLDBProto.VolumeActions.VOLUME_CAN_DUMP_VALUE) | VOLUME_FULL_CONTROL_MASK;
    public static int VOLUME_RESTORE_MASK
            = (1 << CLDBProto.VolumeActions.VOLUME_CAN_MIRROR_VALUE) | VOLUME_FULL_CONTROL_MASK;

    /**
     * Short names accepted by convertActionsToMask, quoted in its error messages.
     */
    public static final String ClusterPerms = "[login, ss, cv, a, fc]";
    public static final String VolumePerms = "[dump, restore, m, d, a, fc]";

    /**
     * 64 slots give two entries for each of the 32 bit positions formatActionMask can ask for;
     * slots with no action stay null.
     */
    public static final String[] clusterActionsDescription =
            new String[64];
    public static final String[] volumeActionsDescription =
            new String[64];

    // Each action occupies two slots: short name at index*2, long description at index*2+1
    static
    {
        clusterActionsDescription[CLDBProto.ClusterActions.CLUSTER_READ_ONLY_VALUE * 2] = "login";
        clusterActionsDescription[CLDBProto.ClusterActions.CLUSTER_READ_ONLY_VALUE * 2 + 1] = "Login access";

        clusterActionsDescription[CLDBProto.ClusterActions.CLUSTER_START_STOP_SERVICES_VALUE * 2] = "ss";
        clusterActionsDescription[CLDBProto.ClusterActions.CLUSTER_START_STOP_SERVICES_VALUE * 2 + 1] =
            "Start/stop services in the cluster";

        clusterActionsDescription[CLDBProto.ClusterActions.CLUSTER_CREATE_VOLUMES_VALUE * 2] = "cv";
        clusterActionsDescription[CLDBProto.ClusterActions.CLUSTER_CREATE_VOLUMES_VALUE * 2 + 1] = "Create volumes";

        clusterActionsDescription[CLDBProto.ClusterActions.CLUSTER_ADMIN_VALUE * 2] = "a";
        clusterActionsDescription[CLDBProto.ClusterActions.CLUSTER_ADMIN_VALUE * 2 + 1] = "Administrator";

        clusterActionsDescription[CLDBProto.ClusterActions.CLUSTER_FULL_CONTROL_VALUE * 2] = "fc";
        clusterActionsDescription[CLDBProto.ClusterActions.CLUSTER_FULL_CONTROL_VALUE * 2 + 1] = "Full control";

        volumeActionsDescription[CLDBProto.VolumeActions.VOLUME_CAN_DUMP_VALUE * 2] = "dump";
        volumeActionsDescription[CLDBProto.VolumeActions.VOLUME_CAN_DUMP_VALUE * 2 + 1] = "Dump/backup the volume";

        volumeActionsDescription[CLDBProto.VolumeActions.VOLUME_CAN_MIRROR_VALUE * 2] = "restore";
        volumeActionsDescription[CLDBProto.VolumeActions.VOLUME_CAN_MIRROR_VALUE * 2 + 1] = "Mirror/Restore the volume";

        volumeActionsDescription[CLDBProto.VolumeActions.VOLUME_EDIT_CONFIGURATION_VALUE * 2] = "m";
        volumeActionsDescription[CLDBProto.VolumeActions.VOLUME_EDIT_CONFIGURATION_VALUE * 2 + 1] = "Edit volume configuration";

        volumeActionsDescription[CLDBProto.VolumeActions.VOLUME_ADMIN_VALUE * 2] = "a";
        volumeActionsDescription[CLDBProto.VolumeActions.VOLUME_ADMIN_VALUE * 2 + 1] = "Administrator";

        volumeActionsDescription[CLDBProto.VolumeActions.VOLUME_DELETE_VALUE * 2] = "d";
        volumeActionsDescription[CLDBProto.VolumeActions.VOLUME_DELETE_VALUE * 2 + 1] = "Delete the volume";

        volumeActionsDescription[CLDBProto.VolumeActions.VOLUME_FULL_CONTROL_VALUE * 2] = "fc";
        volumeActionsDescription[CLDBProto.VolumeActions.VOLUME_FULL_CONTROL_VALUE * 2 + 1] = "Full control";
    }

    /**
     * Walks bits 0 to 31 in ascending order and adds the description of each set bit, so the
     * output order follows bit position, not the order names were parsed. A mask of 0 gives an
     * empty list, as does an object type other than cluster or volume.
     */
    public static List<String> formatActionMask(int actionMask, CLDBProto.SecureObjectType objType, boolean shortFormat)
    {
        List<String> result = new ArrayList<String>();
        // Bit 31 is included; 1 << 31 is negative, but the AND-equals test still detects it.
        for (int i = 0; i < 32; ++i)
        {
            int mask = 1 << i;
            if ((actionMask & mask) == mask)
            {
                String actionDesc = getActionDescription(objType, i, shortFormat);
                // Set bits with no table entry, and unsupported object types, return null and are
                // skipped.
                if (actionDesc != null)
                {
                    result.add(actionDesc);
                }
            }
        }
        return result;
    }

    /**
     * Slot index is the bit index doubled, plus one for the long form: bit 3 reads slot 6 for the
     * short name or slot 7 for the description. An index above 31 would exceed the 64-slot arrays
     * and throw ArrayIndexOutOfBoundsException.
     */
    static String getActionDescription(CLDBProto.SecureObjectType objType, int index, boolean shortFormat)
    {
        index *= 2;
        if (!shortFormat) ++index;
        if (objType == CLDBProto.SecureObjectType.OBJECT_TYPE_CLUSTER)
        {
            return SecurityCommandHelper.clusterActionsDescription[index];
        }
        else if (objType == CLDBProto.SecureObjectType.OBJECT_TYPE_VOLUME)
        {
            return SecurityCommandHelper.volumeActionsDescription[index];
        }
        else
        {
            return null;
        }
    }

    /**
     * Splits actions with String.split, so separator is a regular expression, and ORs the bits for
     * each name, matched case-insensitively. Repeated names are harmless because OR is idempotent.
     * Tokens are not trimmed, so "login, cv" split on "," fails on " cv". An empty string splits
     * into one empty token, which also fails.
     */
    public static int convertActionsToMask(
            String actions,
            String separator,
            CLDBProto.SecureObjectType oType)
            throws Exception {

        int mask = 0;
        List<String> aList = Arrays.asList(actions.split(separator));
        for (String action : aList) {
            // Any object type other than cluster, not only volume, is parsed with the volume
            // names.
            if (oType.getNumber() == CLDBProto.SecureObjectType.OBJECT_TYPE_CLUSTER.getNumber()) {
                if (action.equalsIgnoreCase("login")) {
                    mask |= (1 << CLDBProto.ClusterActions.CLUSTER_READ_ONLY_VALUE);
                } else if (action.equalsIgnoreCase("ss")) {
                    mask |= (1 << CLDBProto.ClusterActions.CLUSTER_START_STOP_SERVICES_VALUE);
                    mask |= (1 << CLDBProto.ClusterActions.CLUSTER_READ_ONLY_VALUE);
                } else if (action.equalsIgnoreCase("cv")) {
                    mask |= (1 << CLDBProto.ClusterActions.CLUSTER_CREATE_VOLUMES_VALUE);
                    mask |= (1 << CLDBProto.ClusterActions.CLUSTER_READ_ONLY_VALUE);
                } else if (action.equalsIgnoreCase("a")) {
                    mask |= (1 << CLDBProto.ClusterActions.CLUSTER_ADMIN_VALUE);
                } else if (action.equalsIgnoreCase("fc")) {
                    mask |= (1 << CLDBProto.ClusterActions.CLUSTER_READ_ONLY_VALUE);
                    mask |= (1 << CLDBProto.ClusterActions.CLUSTER_START_STOP_SERVICES_VALUE);
                    mask |= (1 << CLDBProto.ClusterActions.CLUSTER_CREATE_VOLUMES_VALUE);
                    mask |= (1 << CLDBProto.ClusterActions.CLUSTER_FULL_CONTROL_VALUE);
                } else {
                    // The first unknown name aborts the whole call; no partial mask is returned.
                    throw new Exception("unknown action: '" + action
                            + "': valid cluster actions are: " + ClusterPerms);
                }
            } else {
                // Volume names imply no other bits, unlike ss and cv for clusters.
                if (action.equalsIgnoreCase("dump")) {
                    mask |= (1 << CLDBProto.VolumeActions.VOLUME_CAN_DUMP_VALUE);
                } else if (action.equalsIgnoreCase("restore")) {
                    mask |= (1 << CLDBProto.VolumeActions.VOLUME_CAN_MIRROR_VALUE);
                } else if (action.equalsIgnoreCase("m")) {
                    mask |= (1 << CLDBProto.VolumeActions.VOLUME_EDIT_CONFIGURATION_VALUE);
                } else if (action.equalsIgnoreCase("d")) {
                    mask |= (1 << CLDBProto.VolumeActions.VOLUME_DELETE_VALUE);
                } else if (action.equalsIgnoreCase("a")) {
                    mask |= (1 << CLDBProto.VolumeActions.VOLUME_ADMIN_VALUE);
                } else if (action.equalsIgnoreCase("fc")) {
                    mask |= (1 << CLDBProto.VolumeActions.VOLUME_CAN_DUMP_VALUE);
                    mask |= (1 << CLDBProto.VolumeActions.VOLUME_CAN_MIRROR_VALUE);
                    mask |= (1 << CLDBProto.VolumeActions.VOLUME_EDIT_CONFIGURATION_VALUE);
                    mask |= (1 << CLDBProto.VolumeActions.VOLUME_DELETE_VALUE);
                    mask |= (1 << CLDBProto.VolumeActions.VOLUME_FULL_CONTROL_VALUE);
                } else {
                    throw new Exception("unknown action: '" + action
                            + "': valid volume actions are: " + VolumePerms);
                }
            }
        }

        return mask;
    }
}
