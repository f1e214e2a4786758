package com.ef.interactive.remotes;

import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.repository.SpoolerDetails;
import com.raldanor.server.spoolers.SpoolerGuest;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

/**
 * DCV v2 remote manager.
 */
public abstract class DCV2 extends Remote {

    /**
     * Types of auth supported by DCV.
     */
    enum DCVAuthType {
        none,
        dcv,
        system,
        external
    }

    /**
     * DCV built-in permissions
     */
    enum DCVPermission {
        /**
         * paramName is the token written after "ALLOW:" or "DISALLOW:". For example,
         * allowTo(DISPLAY) gives "ALLOW:display".
         */
        BUILTIN("builtin"),
        DISPLAY("display"),
        CLIPBOARD_COPY("clipboard-copy"),
        CLIPBOARD_PASTE("clipboard-paste"),
        KEYBOARD("keyboard"),
        MOUSE("mouse"),
        AUDIO_IN("audio-in"),
        AUDIO_OUT("audio-out"),
        SMARTCARD("smartcard"),
        FILE_DOWNLOAD("file-download"),
        FILE_UPLOAD("file-upload");

        private final String paramName;

        private DCVPermission(final String paramName) {
            this.paramName = paramName;
        }

        public String toParamName() {
            return this.paramName;
        }

        public static String allowTo(DCVPermission permission) {
            return String.format("ALLOW:%s", permission.toParamName());
        }

        public static String disallowTo(DCVPermission permission) {
            return String.format("DISALLOW:%s", permission.toParamName());
        }

        /**
         * Joins the given permissions with commas.
         *
         * @param permissions the permissions to join.
         * @return the comma separated permissions.
         */
        public static String join(String... permissions) {
            // join("ALLOW:display", "ALLOW:audio-out") gives "ALLOW:display,ALLOW:audio-out".
            return StringUtils.join(permissions, ",");
        }
    }

    static final String DCV2_AUTH_PARAM = "remote_dcv2_auth";

    /* Constants */
    static final String OWNER_PASSWD_KEY = "owner_password";
    /**
     * Separates the guest id, permissions and password inside one guest credential string.
     * Permissions are joined with commas, so they do not clash with this separator.
     */
    static final String CREDENTIALS_METADATA_SEPARATOR = ";";

    /* Constants */
    static final String GUEST_PREFIX = "guest_";

    /* Variables initialized by the constructor. */
    private final String auth;
    private final boolean shareable;
    private final boolean supportViewOnly;

    /**
     * Keys are OWNER_PASSWD_KEY and lowercase "guest_N" entries. Guest values have the form
     * "id;permissions;password". The owner value can be null.
     */
    private final Map<String, String> credentials = new HashMap<>();

    /**
     * Creates a new DCV2 instance based on the current environment.
     *
     * @param raldanor the environment.
     */
    DCV2(final ScriptletEnvironment raldanor) {
        super("dcv2", raldanor);
        this.shareable = true;
        this.supportViewOnly = true;

        // auth must be set before generateCredentials runs, because the subclasses switch on
        // getAuth() there. Both run while the subclass is still being constructed, so those
        // overrides may rely only on static state.
        this.auth = findAuth();
        credentials.putAll(generateCredentials());
    }

    /**
     * Creates a new DCV2 instance based on the current environment and an
     * existing session.
     *
     * @param session the session.
     * @param raldanor the environment.
     */
    DCV2(final SpoolerDetails session, final ScriptletEnvironment raldanor) {
        super("dcv2", raldanor);
        this.shareable = true;
        this.supportViewOnly = true;

        // Reads back the value stored by addMetadataTo, which is already the lowercased
        // interactive auth. No default is applied here.
        this.auth = session.getMetadata(buildRemoteMetadataName("auth"));
        // Existing passwords are read back from the session rather than generated anew.
        fillCredentials(session);
    }

    /**
     * Explicitly find for the AUTH parameter. The DCV2 remote could be used by
     * Linux and Windows boosters and the auth strategy is very different for
     * the two different kind of boosters.
     *
     * @return the dcv2 "auth" parameter.
     */
    abstract String findAuth();

    /**
     * Converts the current auth to dcv2 auth.
     *
     * The dcv2 auth could be differ from the interactive auth; as example
     * interactive has the "auto" value whereas dcv2 auth for linux is "external"
     * and dcv2 auth for windows is "dcv".
     *
     * @param auth interactive remote_dcv2_auth parameter
     * @return a valid DCVAuthType for the given remote_dcv2_auth param
     */
    abstract DCVAuthType convertToDcvAuth(String auth);

    String getAuth() {
        return auth;
    }

    /**
     * Generate credentials wrapper.
     * <br>
     * This method is called only at the beginning and is used to initialize the
     * credentials.
     *
     * @return a map containing the (generated) credentials.
     */
    private Map<String, String> generateCredentials() {
        return generateCredentials(null);
    }

    /**
     * Generates the credentials based on the boot os.
     *
     * @param session is the Spooler Details, if defined its guests get
     * credentials too, if not defined (null) only the owner credentials are
     * generated.
     * @return a map containing the generated credentials.
     */
    abstract Map<String, String> generateCredentials(SpoolerDetails session);

    /**
     * Encode the given string to base 64.
     *
     * @param word to encode.
     * @return the given string encoded to base 64.
     */
    String encodeBase64(String word) {
        // getBytes uses the platform charset, but the generated passwords are ASCII only, so the
        // result does not depend on it. A 256-char password encodes to 344 chars (86 groups of 4).
        return new String(Base64.encodeBase64(word.getBytes()));
    }

    @Override
    public void addSubmissionParamsTo(final Map<String, String> params) {
        // Must run first. The run-time parameter remote_dcv2_auth is copied by super under the key
        // "auth", and the converted DCV value written below overwrites it.
        super.addSubmissionParamsTo(params);

        // Throws IllegalArgumentException for an unsupported auth, after the generic params have
        // already been put into the map.
        final DCVAuthType dcvAuth = convertToDcvAuth(auth);
        addParam(params, "auth", dcvAuth.toString());
        addCredentialsParamsTo(params);
    }

    @Override
    public final void addMetadataTo(final SpoolerDetails session) {
        // super writes shareable=true and calls the overridden addCredentialsMetadataTo. The
        // shareable value written below then replaces the one from super.
        super.addMetadataTo(session);

        // Add the auth through the metadata
        addRemoteMetadata(session, "auth", auth);

        // Add additional metadata (tells whether the guest can be invited or not)
        addGlobalMetadata(session, "shareable", String.valueOf(shareable));

        // Add additional metadata (tells whether view only is supported)
        addGlobalMetadata(session, "support_view_only", String.valueOf(supportViewOnly));
    }

    @Override
    public boolean updateCredentials(SpoolerDetails session) {
        // Regenerate the credentials from the session's current guests
        credentials.clear();
        // Every credential is generated anew, owner password included, so under "auto" each call
        // replaces the owner password.
        credentials.putAll(generateCredentials(session));
        return true;
    }

    /**
     * Enriches the metadata key which the guest information is stored with the
     * guest number. i.e.: guest_1
     *
     * @param guestIndex the guest counter.
     * @return a string which is the concatenation of guest_ and the incremental
     * counter which represent the guest number.
     */
    String generateGuestMetadataSuffix(final Integer guestIndex) {
        // Example: 3 gives "guest_3".
        return String.format("%s%s", GUEST_PREFIX, guestIndex.toString());
    }

    /**
     * Retrieve the credentials from the SpoolerDetails.
     *
     * @param session from which DCV Credentials will be retrieved.
     */
    void fillCredentials(SpoolerDetails session) {
        // Reads the owner and guests credentials back from the session metadata.
        credentials.clear();

        // Null when no owner password was stored, as with "none" and "system" auth.
        credentials.put(OWNER_PASSWD_KEY, session.getMetadata(buildRemoteMetadataName(OWNER_PASSWD_KEY)));
        final String fullGuestMetadataPrefix = buildRemoteMetadataName(GUEST_PREFIX);
        final String remoteMetadataPrefix = buildRemoteMetadataName("");
        for (Map.Entry<String, String> metadataEntry : session.getAllMetadata().entrySet()) {
            final String metadataKey = metadataEntry.getKey();
            // Example: with id dcv2, "INTERACTIVE_SESSION_DCV2_GUEST_2" becomes "guest_2".
            // Lowercasing makes the key match GUEST_PREFIX, which the credential methods below
            // filter on.
            if (metadataKey.startsWith(fullGuestMetadataPrefix)) {
                // assuming the "guest_" is lower
                credentials.put(metadataKey.substring(remoteMetadataPrefix.length()).toLowerCase(), metadataEntry.getValue());
            }
        }
    }

    @Override
    public void addCredentialsParamsTo(final Map<String, String> params) {
        // Nothing is added when the owner password is null.
        addParam(params, OWNER_PASSWD_KEY, credentials.get(OWNER_PASSWD_KEY));

        // Guests credentials are passed as plain strings joined by '#'
        final Set<String> guestCredentials = new HashSet<>();
        // Collected in a set, so identical credential strings are sent once and the join order is
        // unspecified.
        for (Map.Entry<String, String> credentialEntry : credentials.entrySet()) {
            if (credentialEntry.getKey().startsWith(GUEST_PREFIX)) {
                getLog().debug(String.format("Adding %s information to credentials list", credentialEntry.getKey()));
                guestCredentials.add(credentialEntry.getValue());
            }
        }
        // With no guests this is an empty string, which addParam still writes, so the guests
        // parameter is always present. Two guests give
        // "a;ALLOW:builtin;p1#b;ALLOW:display,ALLOW:audio-out;p2".
        final String guestsMetadata = StringUtils.join(guestCredentials, "#");
        addParam(params, "guests", guestsMetadata);
        getLog().debug(String.format("Parameter '%s' set for %s guest(s)", "guests", guestCredentials.size()));
    }

    @Override
    public final void addCredentialsMetadataTo(final SpoolerDetails session) {
        // Visible only to "owner". Nothing is written when the password is null, because
        // addRemoteMetadata skips null values.
        addRemoteMetadata(session, OWNER_PASSWD_KEY, credentials.get(OWNER_PASSWD_KEY), "owner");

        // Removing all previous dcv guests. Since the update_credentials plugin
        // could be called several times, there could be a high probability that
        // a guest has been changed permissions. Eg: first EF call adds guest_1/a
        // second EF call adds guest_1/b -> guest_2/b. In this case guest_1 could
        // be left with wrong permissions.
        final String fullGuestMetadataPrefix = buildRemoteMetadataName(GUEST_PREFIX);
        for (String metadataKey : session.getAllMetadata().keySet()) {
            if (metadataKey.startsWith(fullGuestMetadataPrefix)) {
                session.removeMetadata(metadataKey);
            }
        }

        // Some guests may already have been registered to the spooler, so before
        // another group with registered credentials is formed, the old groups
        // must be cleared of the user
        for (SpoolerGuest guest : session.getGuests()) {
            // Empties the group named after each previous guest. The loop below recreates groups
            // only for guests that still have credentials.
            session.setGroupGuests(guest.getId(), new HashMap<>());
        }
        for (Map.Entry<String, String> credential : credentials.entrySet()) {
            if (credential.getKey().startsWith(GUEST_PREFIX)) {
                // Register current guest to the Spooler
                final String guestId = getGuestId(credential.getValue());
                // Each guest gets a group named after its own id, containing only itself. Its
                // credential metadata below is visible only to that id. A guest with two entries
                // is registered twice with the same result.
                session.setGroupGuests(guestId, new String[]{guestId});
                // Add guest credentials to metadata
                addRemoteMetadata(session, credential.getKey(), credential.getValue(), guestId);
            }
        }
    }

    /**
     * Retrieve newly generated credentials for current session's guests.
     *
     * @param session the session, may be null.
     * @param generateGuestsPasswords true if the guests get a generated
     * password.
     * @return a Map<String, String> of all generated credentials except the
     * owner's one
     */
    Map<String, String> generateGuestsCredentials(final SpoolerDetails session, final boolean generateGuestsPasswords) {
        final Map<String, String> guestsCredentials = new HashMap<>();
        // Pre-incremented, so numbering starts at guest_1 and is unique per entry. Numbers follow
        // the iteration order of the guest and group sets, so a guest's number may change between
        // calls.
        Integer guestsCounter = 0;
        // A null session, as on first creation, yields an empty map.
        if (session != null) {
            getLog().debug("Getting guests information from the Spooler");
            final Set<SpoolerGuest> spoolerGuests = session.getGuests();
            for (SpoolerGuest guest : spoolerGuests) {
                final String guestId = guest.getId();
                final Set<String> groups = guest.getGroups();
                getLog().debug(String.format("Guest (%s) has groups: (%s)", guestId, StringUtils.join(groups, ",")));

                // Groups other than the two below are ignored. A guest in both gets two entries,
                // e.g. guest_1 with builtin and guest_2 with display and audio-out.
                for (String group : groups) {
                    // Adds a guest to the credentials list with the right permissions.
                    if ("interactive-collaborators".equals(group)) {
                        // Collaborators get "ALLOW:builtin".
                        guestsCredentials.put(generateGuestMetadataSuffix(++guestsCounter),
                                generateGuestCredentials(guestId, DCVPermission.allowTo(DCVPermission.BUILTIN), generateGuestsPasswords)
                        );
                        getLog().debug(String.format("Adding (%s) user Collaborator permission to credential list. Counter: (%s)", guestId, guestsCounter));
                    }

                    // Adds a guest to the credentials list with the right permissions.
                    if ("interactive-viewers".equals(group)) {
                        // Viewers get only "ALLOW:display,ALLOW:audio-out".
                        guestsCredentials.put(generateGuestMetadataSuffix(++guestsCounter),
                                generateGuestCredentials(
                                        guestId,
                                        DCVPermission.join(
                                                DCVPermission.allowTo(DCVPermission.DISPLAY),
                                                DCVPermission.allowTo(DCVPermission.AUDIO_OUT)
                                        ),
                                        generateGuestsPasswords
                                )
                        );
                        getLog().debug(String.format("Adding (%s) user Viewer permission to credential list. Counter: (%s)", guestId, guestsCounter));
                    }
                }
            }

        } else {
            getLog().debug("No guests information.");
        }

        return guestsCredentials;
    }

    /**
     * Generate credentials string for a guest user, using supplied information.
     *
     * @param guestId the guest's id.
     * @param permissions a string comma separated containing built-in DCV
     * permissions.
     * @param generatePassword if true, the password will be automatically
     * generated, otherwise it will be empty.
     *
     * @return the guest credentials strings, correctly formatted
     */
    private String generateGuestCredentials(String guestId, String permissions, boolean generatePassword) {
        // Without a password the last field is empty, e.g. "u1;ALLOW:builtin;". getGuestId takes
        // the first ';'-separated field, so an id containing ';' would be cut at that character.
        return StringUtils.join(
                new String[]{
                    guestId,
                    permissions,
                    generatePassword ? encodeBase64(RandomStringGenerator.get()) : ""
                },
                CREDENTIALS_METADATA_SEPARATOR
        );
    }

    /**
     * Get only the guest ID from one credentials string.
     *
     * @param guestCredentials a valid guest credential string
     * @return the guest ID
     */
    String getGuestId(String guestCredentials) {
        // StringUtils.split drops empty fields. For "u1;ALLOW:builtin;" it returns ["u1",
        // "ALLOW:builtin"], so the id is "u1".
        final String[] userCredentials = StringUtils.split(guestCredentials, CREDENTIALS_METADATA_SEPARATOR);
        return userCredentials[0] != null ? userCredentials[0] : "";
    }

    @Override
    public boolean supportsUpdateCredentials() {
        return true;
    }

    /**
     * A very simple random string generator, used for the DCV passwords.
     */
    static class RandomStringGenerator {

        /**
         * 80 + 80 + 70 + 26 = 256 characters per password. Every password has exactly these counts
         * per character class.
         */
        static final int UPPER_LENGTH = 80;
        static final int LOWER_LENGTH = 80;
        static final int DIGITS_LENGTH = 70;
        static final int SYMBOLS_LENGTH = 26;

        public static final String UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        public static final String LOWER = UPPER.toLowerCase(Locale.getDefault());
        public static final String DIGITS = "0123456789";
        public static final String SYMBOLS = "-._";

        /**
         * Shared by all calls; SecureRandom is thread-safe.
         */
        private static final SecureRandom RANDOM = new SecureRandom();

        private static List<Character> getRandomChars(String dictionary, int length) {
            final Character[] buf = new Character[length];
            final char[] chars = dictionary.toCharArray();
            for (int idx = 0; idx < buf.length; ++idx) {
                // nextInt(n) returns 0..n-1, so each position is drawn uniformly from the
                // dictionary.
                buf[idx] = chars[RANDOM.nextInt(chars.length)];
            }
            return Arrays.asList(buf);
        }

        /**
         * Generates a random String composed of random ascii letters (uppercase
         * and lowercase), random digits and random symbols, shuffled together.
         *
         * @return a random string with a fixed size: 256 chars.
         */
        public static String get() {
            final List<Character> randomString = new ArrayList<>();
            randomString.addAll(getRandomChars(UPPER, UPPER_LENGTH));
            randomString.addAll(getRandomChars(LOWER, LOWER_LENGTH));
            randomString.addAll(getRandomChars(DIGITS, DIGITS_LENGTH));
            randomString.addAll(getRandomChars(SYMBOLS, SYMBOLS_LENGTH));
            // Mixes the four blocks, which are otherwise appended in fixed order: uppercase,
            // lowercase, digits, symbols.
            Collections.shuffle(randomString);
            return StringUtils.join(randomString, "");
        }
    }
}
