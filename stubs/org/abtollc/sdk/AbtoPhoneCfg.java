/*
 * Stand-in for the proprietary SIP SDK (org.abtollc), which no registry serves. Written from the
 * app's calls alone; it keeps real state but places no real SIP calls. See README.md.
 */
package org.abtollc.sdk;

import org.abtollc.utils.codec.Codec;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** The phone's settings: SIP accounts, codec priorities, user agent, STUN and hang-up timeout. */
public class AbtoPhoneCfg {

    /** One SIP account; data holds its password. */
    public static class Account {
        public final long id;
        public final String domain;
        public final String userName;
        public String data;

        Account(long id, String domain, String userName, String password) {
            this.id = id;
            this.domain = domain;
            this.userName = userName;
            this.data = password;
        }
    }

    private final List<Account> accounts = new ArrayList<>();
    private long defaultAccountId = -1;
    private final Map<Codec, Short> codecPriorities = new EnumMap<>(Codec.class);
    private String userAgent;
    private boolean stunEnabled = true;
    private int hangupTimeout;

    AbtoPhoneCfg() {
        for (Codec codec : Codec.values()) {
            codecPriorities.put(codec, (short) 100);
        }
    }

    /**
     * Adds an account, or updates the one with the same user and domain, and returns its id;
     * -1 when the user or domain is empty.
     */
    public synchronized long addAccount(String domain, String proxy, String user, String password, String authId,
                                        String displayName, int expire, boolean isDefault) {
        if (domain == null || domain.isEmpty() || user == null || user.isEmpty()) {
            return -1;
        }
        Account account = null;
        for (Account existing : accounts) {
            if (existing.userName.equals(user) && existing.domain.equals(domain)) {
                account = existing;
            }
        }
        if (account == null) {
            account = new Account(accounts.size() + 1, domain, user, password);
            accounts.add(account);
        } else {
            account.data = password;
        }
        if (isDefault || defaultAccountId == -1) {
            defaultAccountId = account.id;
        }
        return account.id;
    }

    public synchronized Account getAccount(long id) {
        for (Account account : accounts) {
            if (account.id == id) {
                return account;
            }
        }
        return null;
    }

    public String getAccountUserName(long id) {
        Account account = getAccount(id);
        return account == null ? null : account.userName;
    }

    public String getAccountDomain(long id) {
        Account account = getAccount(id);
        return account == null ? null : account.domain;
    }

    synchronized long getDefaultAccountId() {
        return defaultAccountId;
    }

    public Codec[] getCodecList() {
        return Codec.values();
    }

    public void setCodecPriority(Codec codec, short priority) {
        codecPriorities.put(codec, priority);
    }

    public short getCodecPriority(Codec codec) {
        return codecPriorities.get(codec);
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setSTUNEnabled(boolean enabled) {
        stunEnabled = enabled;
    }

    public boolean isSTUNEnabled() {
        return stunEnabled;
    }

    public void setHangupTimeout(int milliseconds) {
        hangupTimeout = milliseconds;
    }

    public int getHangupTimeout() {
        return hangupTimeout;
    }
}
