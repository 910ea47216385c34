/*
 * Runs a chain of network requests through ApiClient and merges per-mode counters and flags with a
 * server-side profile. Each public start method puts a list of step codes into allowedModes,
 * resets the step index and timing state, and starts a worker thread. runStep sends the request
 * for the current code. onResponse stores the reply, increments rankSyncCount and calls runStep
 * again, until the list runs out or an error reply stops the chain. Local totals live in colors
 * and colorTable, indexed by five modes, and flags live in flags3. The save step writes all of
 * these under the same integer keys that parseSettings reads back, and all of this state is static
 * and shared with the worker.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class MainCanvas extends Canvas
        implements Runnable {
    public static int[] leaderboardSizes;
    private static int[] keyIds;
    public static int[] colors;
    public static int[][] colorTable;
    private static int[][] pixelGridC;
    private static int[][] columnIndexes;
    private static int[] bonusValues;
    private static int[] bonusValues2;
    private static long lastTickMs;
    static int currentCommand;
    protected static int activeRegion;
    private static byte phase;
    /**
     * Holds finished leaderboard tables: onResponse appends each completed labelTexts grid here,
     * and startRankSync resets it to null.
     */
    public static Vector confirmDialog;
    /**
     * Profile hashtable from the last login or profile reply, keyed by Integer; readStringProp
     * reads key 2 and readIntProp reads the per-mode counter keys.
     */
    public static Hashtable loadingImage;
    static Thread gameThread;
    private static int[] levelTable;
    private static int[] goldTable;
    public static int gameMode;
    private static int[][] layoutTable;
    private static short[] frameSequence;

    private static String apiKey;
    private static String clientId;
    private static String fontImage;
    private static String cursorImage;
    private static String defaultTag;
    public static boolean hasChanges;
    private static int activeAreaCount;
    /**
     * Index into allowedModes of the step now in flight; each start method resets it to 0, and
     * each successful reply increments it before the next step is sent.
     */
    private static int rankSyncCount;
    public static boolean confirmPending;
    private static String[][] labelTexts;
    private static String pixelLabelA;
    public static int requestId;

    /**
     * Countdown in milliseconds, set to 60000 for each chain and reduced by the time elapsed
     * between requests, clamped so it never drops below 1.
     */
    private static int baseSeed;

    private static int focusIndex;
    private static int actionCount;
    private static int currentRank;

    public static int lastErrorCode;
    private static String[] costumeNames;
    /**
     * Step codes for the current chain, run in order; in every chain the start methods build, code
     * 0 comes first, and 100 follows it only when an encryption exchange is due.
     */
    public static int[] allowedModes;
    private static short[][] chainLinks;

    public static boolean isSaved;
    public static boolean fullscreen;
    private static int battleTurn;

    private static int cellY;

    /**
     * Per-mode mark set when that mode's counts changed locally; step 6 submits a score only for
     * marked modes.
     */
    public static boolean[] buttonPressed;
    /**
     * Ten flags; the save step writes each set flag as its label, or as the current time in ms
     * when it has no label, and each clear flag as 0.
     */
    public static boolean[] flags3;
    private static String[] leaderboardLabels;
    /**
     * Snapshot of colors taken by saveCounts; restoreCounts copies it back, and parseSettings
     * treats it as the local value held before the server amount was added.
     */
    private static int[] leaderboardOffsets;
    /**
     * Snapshot of colorTable, one row per mode, with leaderboardSizes[i] entries in row i.
     */
    private static int[][] leaderboardNames;

    /**
     * Stores the three strings for the register step (code 3), then runs the chain 0,3. Encryption
     * step 100 is inserted after 0 only when std.mobileEncryptionMode is "mobile_encryption" and
     * no key exchange has begun. The flag is set at once so later chains skip that step, and an
     * error reply in onResponse clears it again.
     */
    public static void startSession(String appId, String userId, String userSession) {
        apiKey = appId;
        clientId = userId;
        fontImage = userSession;
        lastErrorCode = 0;
        if (std.mobileEncryptionMode != null && std.mobileEncryptionMode.equals("mobile_encryption") && !ApiClient.keyExchangeStarted) {
            allowedModes = new int[]{0, 100, 3};
            ApiClient.keyExchangeStarted = true;
        } else {
            allowedModes = new int[]{0, 3};
        }
        // Restarting at index 0 makes the worker begin with the first code; lastTickMs is reset so
        // that runStep's first elapsed-time subtraction measures from the start of this chain.
        rankSyncCount = 0;
        baseSeed = 60000;
        std.cancelled = false;
        lastTickMs = System.currentTimeMillis();
        std.waiting = false;
        startWorker(rankSyncCount);
    }

    /**
     * Same setup as startSession, but runs 0,4: a locale request with the stored text and language
     * "en".
     */
    public static void startLocale(String text) {
        cursorImage = text;
        lastErrorCode = 0;
        if (std.mobileEncryptionMode != null && std.mobileEncryptionMode.equals("mobile_encryption") && !ApiClient.keyExchangeStarted) {
            allowedModes = new int[]{0, 100, 4};
            ApiClient.keyExchangeStarted = true;
        } else {
            allowedModes = new int[]{0, 4};
        }
        rankSyncCount = 0;
        baseSeed = 60000;
        std.cancelled = false;
        lastTickMs = System.currentTimeMillis();
        std.waiting = false;
        startWorker(rankSyncCount);
    }

    /**
     * Clears the old tables and rank, then runs 0,8, which fetches the five leaderboards.
     */
    public static void startRankSync() {
        confirmDialog = null;
        currentRank = -1;
        lastErrorCode = 0;
        if (std.mobileEncryptionMode != null && std.mobileEncryptionMode.equals("mobile_encryption") && !ApiClient.keyExchangeStarted) {
            allowedModes = new int[]{0, 100, 8};
            ApiClient.keyExchangeStarted = true;
        } else {
            allowedModes = new int[]{0, 8};
        }
        rankSyncCount = 0;
        baseSeed = 60000;
        std.cancelled = false;
        lastTickMs = System.currentTimeMillis();
        std.waiting = false;
        startWorker(rankSyncCount);
    }

    /**
     * Runs 0,2, a session request that uses the session id kept from the last login reply.
     */
    public static void startPageLoad() {
        confirmPending = false;
        lastErrorCode = 0;
        if (std.mobileEncryptionMode != null && std.mobileEncryptionMode.equals("mobile_encryption") && !ApiClient.keyExchangeStarted) {
            allowedModes = new int[]{0, 100, 2};
            ApiClient.keyExchangeStarted = true;
        } else {
            allowedModes = new int[]{0, 2};
        }
        rankSyncCount = 0;
        baseSeed = 60000;
        std.cancelled = false;
        lastTickMs = System.currentTimeMillis();
        std.waiting = false;
        startWorker(rankSyncCount);
    }

    /**
     * Runs 0,13,7,6. The profile is fetched first so parseSettings merges server values into the
     * local counts, then the merged profile is saved, then scores are sent for changed modes.
     * Putting 13 after 7 would save before the merge.
     */
    public static void startSync() {
        lastErrorCode = 0;
        if (std.mobileEncryptionMode != null && std.mobileEncryptionMode.equals("mobile_encryption") && !ApiClient.keyExchangeStarted) {
            allowedModes = new int[]{0, 100, 13, 7, 6};
            ApiClient.keyExchangeStarted = true;
        } else {
            allowedModes = new int[]{0, 13, 7, 6};
        }
        rankSyncCount = 0;
        baseSeed = 60000;
        std.cancelled = false;
        lastTickMs = System.currentTimeMillis();
        std.waiting = false;
        startWorker(rankSyncCount);
    }

    /**
     * Starts the chain on a new thread at step i; gameThread keeps only the latest worker.
     */
    private static void startWorker(int i) {
        gameThread = new SyncWorker(i);
        gameThread.start();
    }

    // Sends the request for the current step of the request chain.
    private static void runStep(int i) {
        // Ends the chain without sending anything when a wait is pending or the index has passed
        // the last code; clearing ApiClient.busy marks the chain as done.
        if (std.waiting || i >= allowedModes.length) {
            ApiClient.busy = false;
            return;
        }
        requestId = 36;
        // Example: a budget of 60000 with 250 ms since the last tick becomes 59750; a gap larger
        // than the remaining budget clamps it to 1 instead of letting it go negative.
        baseSeed -= (int) (System.currentTimeMillis() - lastTickMs);
        if (baseSeed <= 0) {
            baseSeed = 1;
        }
        lastTickMs = System.currentTimeMillis();
        // A code with no case here sends nothing.
        switch (allowedModes[rankSyncCount]) {
            default:
                break;

            case 0: // '\0'
                ApiClient.requestFinished = false;
                ApiClient.requestStart(requestId);
                return;

            case 1: // '\001'
                ApiClient.requestFinished = false;
                ApiClient.login(apiKey, clientId, requestId, ApiClient.deviceId, defaultTag);
                return;

            case 2: // '\002'
                ApiClient.requestFinished = false;
                ApiClient.sendSessionRequest(pixelLabelA, requestId);
                break;

            case 3: // '\003'
                ApiClient.requestFinished = false;
                ApiClient.register(requestId, apiKey, clientId, fontImage, "mobile", "user");
                return;

            case 4: // '\004'
                ApiClient.requestFinished = false;
                ApiClient.sendLocaleRequest(requestId, cursorImage, "en");
                return;

            case 8: // '\b'
                // Copies the row limit into std.focusIndex; a value of -1 skips all five
                // leaderboard requests, and onResponse treats -1 as sizing the table from the
                // reply.
                std.focusIndex = std.maxRows;
                ApiClient.requestFinished = false;
                if (std.focusIndex != -1) {
                    // std.selectedItem tracks which of the five modes each request is for; it
                    // steps from 0 to 4 alongside keyIds and is reset to 0 afterwards.
                    std.selectedItem = 0;
                    for (int j = 0; j < 5; j++) {
                        ApiClient.requestLeaderboard(pixelLabelA, requestId, keyIds[j], std.focusIndex);
                        baseSeed -= (int) (System.currentTimeMillis() - lastTickMs);
                        if (baseSeed <= 0) {
                            baseSeed = 1;
                        }
                        lastTickMs = System.currentTimeMillis();
                        std.selectedItem++;
                    }
                    std.selectedItem = 0;
                    return;
                }
                break;

            case 13: // '\r'
                ApiClient.requestFinished = false;
                ApiClient.requestProfile(pixelLabelA, requestId);
                return;

            case 6: // '\006'
                ApiClient.requestFinished = false;
                for (int k = 0; k < 5; k++) {
                    // Only modes marked as changed are submitted, each with its total from colors.
                    if (!buttonPressed[k]) {
                        continue;
                    }
                    ApiClient.submitScore(pixelLabelA, requestId, keyIds[k], colors[k], "");
                    baseSeed -= (int) (System.currentTimeMillis() - lastTickMs);
                    if (baseSeed <= 0) {
                        baseSeed = 1;
                    }
                    lastTickMs = System.currentTimeMillis();
                }

                return;

            case 7: // '\007'
                // With nothing changed locally, the save is skipped, busy is cleared and no
                // request is sent.
                if (!hasChanges) {
                    ApiClient.busy = false;
                    return;
                }
                ApiClient.requestFinished = false;
                String s = pixelLabelA;
                int j1 = requestId;
                // Array size is one settings entry, five per-mode totals and every per-mode cell;
                // with sizes {2,3,0,1,4} this gives 6 + 10 = 16 key/value pairs.
                int l = 6;
                for (int l1 = 0; l1 < 5; l1++) {
                    l += leaderboardSizes[l1];
                }

                String as[] = new String[l];
                String as1[] = new String[l];
                int i2 = 0;
                // Entry 0 has key "2", the key readStringProp reads, and holds ten comma-joined
                // flag fields. For example, flag 0 set with label "x1" and the rest clear gives
                // "x1,0,0,0,0,0,0,0,0,0". The tenth field gets no trailing comma.
                as[i2] = "2";
                as1[i2] = "";
                for (int j2 = 0; j2 < 9; j2++) {
                    if (flags3[j2]) {
                        if (leaderboardLabels[j2] != null) {
                            as1[i2] += leaderboardLabels[j2];
                            as1[i2] += ",";
                        } else {
                            as1[i2] += System.currentTimeMillis();
                            as1[i2] += ",";
                        }
                    } else {
                        as1[i2] += "0,";
                    }
                }

                if (flags3[9]) {
                    if (leaderboardLabels[9] != null) {
                        as1[i2] += leaderboardLabels[9];
                    } else {
                        as1[i2] += System.currentTimeMillis();
                    }
                } else {
                    as1[i2] += "0";
                }
                i2++;
                for (int k2 = 0; k2 < 5; k2++) {
                    // Totals are keyed by keyIds and cells by pixelGridC, the same keys
                    // readIntProp uses in parseSettings, so a saved profile reads back into the
                    // same slots.
                    as[i2] = (new StringBuffer()).append("").append(keyIds[k2]).toString();
                    as1[i2] = (new StringBuffer()).append("").append(colors[k2]).toString();
                    i2++;
                }

                for (int l2 = 0; l2 < 5; l2++) {
                    for (int i3 = 0; i3 < leaderboardSizes[l2]; i3++) {
                        as[i2] = (new StringBuffer()).append("").append(pixelGridC[l2][i3]).toString();
                        as1[i2] = (new StringBuffer()).append("").append(colorTable[l2][i3]).toString();
                        i2++;
                    }

                }

                // Keys and values go out as two parallel arrays of equal length.
                ApiClient.saveProfile(s, j1, new String[][]{as, as1});
                return;

            case 100:
                ApiClient.requestFinished = false;
                ApiClient.requestEncryption();
                return;
        }
    }

    /**
     * Copies the current totals and cells into the snapshot arrays and marks the snapshot as not
     * yet restored.
     */
    private static void saveCounts() {
        isSaved = false;
        for (int i = 0; i < 5; i++) {
            leaderboardOffsets[i] = colors[i];
            for (int j = 0; j < leaderboardSizes[i]; j++) {
                leaderboardNames[i][j] = colorTable[i][j];
            }

        }

    }

    /**
     * Puts the snapshot back at most once per saveCounts call; a second call returns early because
     * isSaved is already true.
     */
    public static void restoreCounts() {
        if (isSaved) {
            return;
        }
        isSaved = true;
        for (int i = 0; i < 5; i++) {
            colors[i] = leaderboardOffsets[i];
            for (int j = 0; j < leaderboardSizes[i]; j++) {
                colorTable[i][j] = leaderboardNames[i][j];
            }

        }

    }

    // Reads the stored flags and counters from the received profile.
    private static void parseSettings() {
        // Without a profile, the lookup throws and s is null. When the profile lacks key 2,
        // StringBuffer appends the text "null", which has no comma and so yields ten empty parts.
        String s = readStringProp();
        String[] parts;
        if (s == null) {
            parts = new String[10];
        } else {
            // comma separated list; a text without any comma gives no list
            parts = new String[10];
            int start = 0;
            int count = 0;
            // Splits into at most ten parts; "a1,b2,0" gives "a1", "b2" and "0", and the rest stay
            // null.
            while (start < s.length() && count < parts.length) {
                int end = s.indexOf(",", start);
                if (end == -1) {
                    if (start == 0) {
                        parts = new String[10];
                        break;
                    }
                    end = s.length();
                }
                parts[count++] = s.substring(start, end);
                start = end + 1;
            }
        }
        // A part longer than one character counts as a set flag with that label. A "0" or a
        // missing part clears the label, and if the flag was already set locally, hasChanges is
        // raised so the next save writes it back. Flags are never cleared here.
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] != null && parts[i].length() > 1) {
                flags3[i] = true;
                leaderboardLabels[i] = parts[i];
            } else {
                if (flags3[i]) {
                    hasChanges = true;
                }
                leaderboardLabels[i] = null;
            }
        }
        // colors and colorTable still hold the local counts at this point. A non-zero local value
        // marks the mode as changed, and then the server value is added on top; for example, local
        // 3 plus profile 10 gives 13 with buttonPressed set.
        for (int i = 0; i < 5; i++) {
            if (leaderboardOffsets[i] != 0) {
                hasChanges = true;
                buttonPressed[i] = true;
            }
            colors[i] += readIntProp(keyIds[i]);
            for (int j = 0; j < leaderboardSizes[i]; j++) {
                if (colorTable[i][j] != 0) {
                    hasChanges = true;
                    buttonPressed[i] = true;
                }
                colorTable[i][j] += readIntProp(pixelGridC[i][j]);
            }

        }
    }

    /**
     * Zeroes totals and cells but leaves the snapshot, the flags and buttonPressed untouched.
     */
    public static void clearCounts() {
        for (int i = 0; i < 5; i++) {
            colors[i] = 0;
            for (int j = 0; j < leaderboardSizes[i]; j++) {
                colorTable[i][j] = 0;
            }

        }
    }

    /**
     * Returns null only when the lookup throws, as when no profile has been received; a missing
     * key gives the text "null".
     */
    private static String readStringProp() {
        try {
            return (new StringBuffer()).append(loadingImage.get(new Integer(2))).append("").toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A missing key, non-numeric text or an absent profile reads as 0, so parseSettings adds
     * nothing to that slot.
     */
    private static int readIntProp(int i) {
        try {
            return Integer.parseInt((new StringBuffer()).append(loadingImage.get(new Integer(i))).append("").toString());
        } catch (Exception e) {

        }
        return 0;
    }

    // Turns a number in exponent notation (e.g. "1.5e+3") into an int.
    public static int parseDecimal(String str) {
        // Plain integers without 'e' are parsed directly.
        int i = str.indexOf('e');
        if (i == -1) {
            return Integer.parseInt(str);
        }
        int j = str.indexOf('.');
        String s, s1;
        if (j == -1) {
            s = str.substring(0, i);
            s1 = "";
        } else {
            s = str.substring(0, j);
            s1 = str.substring(j + 1, i);
        }
        // Expects a sign character right after 'e', with the exponent digits starting two
        // characters past it. The exponent is reduced by the fraction length, and the digits are
        // then padded or cut. "1.5e+3" gives "15" with 3-1=2 zeros, so 1500. "12.5e-1" gives "125"
        // with -1-1=-2, which cuts two digits and leaves 1.
        int k = Integer.parseInt(str.substring(i + 2));
        if (str.charAt(i + 1) == '-') {
            k = -k;
        }
        String s2 = (new StringBuffer()).append(s).append(s1).toString();
        for (k -= s1.length(); k > 0; k--) {
            s2 = (new StringBuffer()).append(s2).append("0").toString();
        }
        if (k < 0) {
            // If cutting would remove every digit, the result is 0.
            s2 = s2.length() + k > 0 ? s2.substring(0, s2.length() + k) : "0";
        }

        return Integer.parseInt(s2);
    }

    /**
     * Handles the reply to step e with error code i. A pending wait or a non-zero code records the
     * code, clears the key-exchange flag so a later chain repeats step 100, and stops the chain,
     * because runStep is not called.
     */
    public static void onResponse(int e, int i, Hashtable hashtable) {
        if (std.waiting || i != 0) {
            lastErrorCode = i;
            ApiClient.keyExchangeStarted = false;
            return;
        }

        if (hashtable != null) {
            Enumeration enumeration = hashtable.keys();
            while (enumeration.hasMoreElements()) {
                enumeration.nextElement();
            }
        }
        switch (e) {
            case 1:
                // Login reply: keeps the session id used by later steps, the profile hashtable and
                // the email, then snapshots local counts and merges the profile into them.
                // saveCounts must run first so the snapshot excludes server values.
                pixelLabelA = (String) hashtable.get("session_id");
                hashtable.get("user_id");
                hashtable.get("leaderboard_cdn");
                loadingImage = (Hashtable) hashtable.get("profile_info");
                fontImage = (String) hashtable.get("user_email");
                saveCounts();
                parseSettings();
                break;
            case 10:
            case 14: {
                Vector vector = (Vector) hashtable.get("leaderboard");
                // Rows fill from i1, which continues after earlier rows when the entry count is
                // non-zero; row 0 holds the current rank.
                int i1 = ApiClient.getEntryCount() != 0 ? ApiClient.getEntryCount() : 1;
                int l = 0;
                if (std.focusIndex == -1) {
                    labelTexts = new String[vector.size() + 1][4];
                    ApiClient.setEntryCount(vector.size());
                    labelTexts[0][0] = "" + currentRank;
                }
                for (Enumeration enumeration1 = vector.elements(); enumeration1.hasMoreElements(); ) {
                    String as[] = (String[]) enumeration1.nextElement();
                    // Field 15, when present, gives the total row count, capped by std.maxRows
                    // when that is non-zero. A non-zero total reallocates the table with nine
                    // columns and resets the entry count.
                    if (as[15] != null) {
                        try {
                            l = Integer.parseInt(as[15]);
                        } catch (Exception _ex) {
                            l = 0;
                        }
                        if (std.maxRows != 0) {
                            if (l > std.maxRows) {
                                l = std.maxRows;
                            }
                        }
                        if (l != 0) {
                            labelTexts = new String[l + 1][9];
                            ApiClient.setEntryCount(l);
                            labelTexts[0][0] = "" + currentRank;
                        }
                    }
                    ApiClient.addEntryName(as[0]);
                    int j1 = 0;
                    // Each row holds the name, a "." separator, the score from field 1 parsed with
                    // parseDecimal, field 4, and then the mode's extra columns chosen by
                    // columnIndexes for std.selectedItem.
                    labelTexts[i1][j1++] = as[0];
                    labelTexts[i1][j1++] = ".";
                    labelTexts[i1][j1++] = (new StringBuffer()).append(parseDecimal(as[1])).append("").toString();
                    labelTexts[i1][j1++] = as[4];
                    for (int i2 = 0; i2 < leaderboardSizes[std.selectedItem]; i2++) {
                        labelTexts[i1][j1++] = as[columnIndexes[std.selectedItem][i2]];
                    }

                    i1++;
                    // Stops once the row index passes the total l; with l = 3 and i1 starting at
                    // 1, rows 1 to 3 are filled.
                    if (i1 > l) {
                        break;
                    }
                }

                // When the entry count exceeds l, the table goes into confirmDialog and labelTexts
                // is cleared, so the next leaderboard starts a fresh table.
                if (ApiClient.getEntryCount() > l) {
                    if (confirmDialog == null) {
                        confirmDialog = new Vector();
                    }
                    if (vector.size() == 0) {
                        int rows = 0;
                        if (std.maxRows != 0 && std.maxRows < 0) {
                            rows = std.maxRows;
                        }
                        labelTexts = new String[rows + 1][9];
                        labelTexts[0][0] = "" + currentRank;
                    }
                    confirmDialog.addElement(labelTexts);
                    labelTexts = null;
                }
                break;
            }
            case 13:
                // Profile reply: same snapshot and merge as the login reply, without touching the
                // session id.
                loadingImage = (Hashtable) hashtable.get("profile_info");
                saveCounts();
                parseSettings();
                break;
        }
        // Moves to the next code only after a successful reply, so each step is sent after the
        // previous one has answered.
        runStep(++rankSyncCount);
    }

    /**
     * Outside fullscreen, every flag reads as unset.
     */
    private static boolean isSetAt(int i) {
        if (!fullscreen) {
            return false;
        }
        return flags3[i];
    }

    /**
     * Sets a flag, marks the profile as changed and calls std.saveSettings; ignored outside
     * fullscreen.
     */
    private static void markSet(int i) {
        if (!fullscreen) {
            return;
        }
        flags3[i] = true;
        hasChanges = true;
        std.saveSettings();
    }

    /**
     * Adds j to mode i's total and marks that mode for score submission; ignored outside
     * fullscreen.
     */
    private static void addCount(int i, int j) {
        if (!fullscreen) {
            return;
        }
        colors[i] += j;
        hasChanges = true;
        buttonPressed[i] = true;
    }

    /**
     * Adds k to cell j of mode i and marks the mode changed, as addCount does.
     */
    private static void addValue(int i, int j, int k) {
        if (!fullscreen) {
            return;
        }
        hasChanges = true;
        buttonPressed[i] = true;
        colorTable[i][j] += k;
    }

    /**
     * Package-level entry that forwards to runStep without changing rankSyncCount.
     */
    static void runNextStep(int i) {
        runStep(i);
    }

}
