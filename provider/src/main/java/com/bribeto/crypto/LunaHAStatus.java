package com.bribeto.crypto;

import java.util.Vector;

/**
 * Status of one HA group: the group serial plus one LunaMemberState per member.
 */
public class LunaHAStatus {
    public long groupSerial;
    public Vector memberStatusList;

    /**
     * Constructor.
     *
     * @param longs status response data for the group
     */
    public LunaHAStatus(long longs[]) {

        parseLongs(longs);

    }

    /**
     * Constructor; queries the HA status of the given group.
     */
    public LunaHAStatus(int group) {

        LunaAPI api = new LunaAPI();

        // Each construction makes a new native query.
        long longs[] = api.nativeGetHAStatus(group);

        parseLongs(longs);

    }

    // Layout: group serial, followed by pairs of (member serial, member status)
    private void parseLongs(long longs[]) {

        memberStatusList = new Vector();
        // An empty array throws here.
        groupSerial = longs[0];
        // The bound max = length - 1 keeps i + 1 in range. Length 5 yields pairs (1,2) and (3,4);
        // with length 4 the value at index 3 is ignored.
        int max = longs.length - 1;

        for (int i = 1; i < max; i++, i++) {
            LunaMemberState lms = new LunaMemberState(longs[i], longs[i + 1]);
            memberStatusList.add(lms);
        }
    }

    /**
     * Accessor.
     *
     * @return serial
     */
    public long getGroupSerial() {
        return groupSerial;
    }

    /**
     * Accessor
     *
     * @return member-list status count
     */
    public int getMemberCount() {
        return memberStatusList.size();
    }

    /**
     * True if no member has a status
     * other than CKR_OK.
     *
     * @return ok.
     */
    public boolean isOK() {

        // An empty member list counts as OK.
        boolean ok = true;
        for (int i = 0; i < memberStatusList.size(); i++) {

            LunaMemberState lms = (LunaMemberState) memberStatusList.elementAt(i);

            if (lms.getStatus() != 0) { // CKR_OK
                ok = false;
            }

            if (!ok) {
                // Setting i past the size ends the loop at the first non-zero status.
                i = memberStatusList.size() + 1; // out of loop
            }

        };

        return ok;
    }

    /**
     * Property for HA
     * accessors etc.
     */
    public class LunaMemberState {

        private long memberSerial;
        private int memberStatus;

        /**
         * Constructor
         */
        public LunaMemberState(long serial, long status) {

            memberSerial = serial;
            // Only the low 32 bits of the status are kept.
            memberStatus = (int) status; //int!

        }

        /**
         * Accessor
         *
         * @return serial
         */
        public long getSerial() {
            return memberSerial;
        }

        /**
         * Accessor
         *
         * @return int HA status
         */
        public int getStatus() {
            return memberStatus;
        }

        /**
         * Accessor
         *
         * @return status message
         */
        public String getStatusMessage() {

            String src = Integer.toHexString(memberStatus);

            // The cases are decimal: 224, 48, 84 and 32 are 0xE0, 0x30, 0x54 and 0x20 in the
            // returned text.
            switch (memberStatus) {
                case 0:
                    return (src + " : CKR_OK");
                case 224:
                    return (src + " : CKR_TOKEN_NOT_PRESENT");
                case 48:
                    return (src + " : CKR_DEVICE_ERROR");
                case 84:
                    return (src + " : CKR_FUNCTION_NOT_SUPPORTED");
                case 32:
                    return (src + " : CKR_DATA_INVALID");

                default:
                    return (new String(Integer.toHexString(memberStatus) + " : UNKNOWN"));
            }

        }

    }
}
