package com.dalteria.analytics.userprofile;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Represents a user profile built from captured search and browsing behavior.
 */
public class UserProfile {

    // --- Identity ---
    private String profileId;
    private String email;
    private String displayName;
    private int collectionId;
    private String platform;

    // --- Viewed Documents ---
    private List<String> viewedDocumentUrls;
    private List<String> viewedDocumentTitles;

    // --- Search Behavior ---
    private List<String> searchQueries;

    // --- Click / Interaction Behavior ---
    private List<String> clickedUrls;
    private List<String> downloadedUrls;
    private List<String> bookmarkedUrls;

    // --- Topic Interests ---
    // Maps topic name to an interest score
    private Map<String, Double> topicInterests;
    private Set<String> preferredTopics;
    private Set<String> tags;

    // --- Profile Classification ---
    private String role;
    private String department;
    private String persona;

    // --- Metrics ---
    private int totalSearches;
    private int totalClicks;
    private int totalDownloads;
    private int totalPageViews;
    private long averageSessionDurationMs;

    // --- Segmentation (computed) ---
    private String segment;
    private double engagementScore;

    // --- Timestamps ---
    private Instant createdAt;
    private Instant updatedAt;
    private Instant lastActiveAt;

    // --- Custom attributes ---
    private Map<String, Object> customAttributes;

    private static int[] flowKeys;
    private static final String[] D;

    // Decodes the string table used for segment names and toString labels
    static {
        String[] table = new String[14];
        int index = 0;
        int[] keys = new int[1];
        String packed = "";
        int packedLength = ""
                .length();
        char chunkLength = '\b';
        int position = -1;
        setFlowKeys(keys);
        outer: while (true) {
            int seed = 59;
            position++;
            String chunk = packed.substring(position, position + chunkLength);
            int phase = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int pos = 0;
                while (true) {
                    if (charCount <= pos) {
                        String decoded = new String(chars).intern();
                        switch (phase) {
                            case 0:
                                table[index++] = decoded;
                                if ((position += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(position);
                                    break;
                                }
                                D = table;
                                break outer;
                            default:
                                table[index++] = decoded;
                                if ((position += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(position);
                                    continue outer;
                                }
                                packed = "";
                                packedLength = "".length();
                                chunkLength = '\u0006';
                                position = -1;
                                break;
                        }
                        seed = 126;
                        position++;
                        chunk = packed.substring(position, position + chunkLength);
                        phase = 0;
                        break;
                    }
                    char current = chars[pos];
                    int mask;
                    switch (pos % 7) {
                        case 0:
                            mask = 44;
                            break;
                        case 1:
                            mask = 67;
                            break;
                        case 2:
                            mask = 71;
                            break;
                        case 3:
                            mask = 108;
                            break;
                        case 4:
                            mask = 10;
                            break;
                        case 5:
                            mask = 88;
                            break;
                        default:
                            mask = 22;
                            break;
                    }
                    chars[pos] = (char) (current ^ (seed ^ mask));
                    pos++;
                }
            }
        }
    }

    public UserProfile() {
        this.viewedDocumentUrls = new ArrayList<>();
        this.viewedDocumentTitles = new ArrayList<>();
        this.searchQueries = new ArrayList<>();
        this.clickedUrls = new ArrayList<>();
        this.downloadedUrls = new ArrayList<>();
        this.bookmarkedUrls = new ArrayList<>();
        this.topicInterests = new HashMap<>();
        this.preferredTopics = new HashSet<>();
        this.tags = new HashSet<>();
        this.customAttributes = new HashMap<>();
        this.profileId = UUID.randomUUID().toString();
        this.createdAt = Instant.now();
        this.updatedAt = Instant.now();
        this.lastActiveAt = Instant.now();
    }

    public UserProfile(String email, int collectionId) {
        this();
        this.email = email;
        this.collectionId = collectionId;
    }

    // --- Segmentation Logic ---

    /**
     * Recompute the segment based on current metrics.
     */
    public void computeSegment() {
        // Recency : days since last active
        if (lastActiveAt != null) {
            long daysSinceActive = ChronoUnit.DAYS.between(lastActiveAt, Instant.now());
            if (daysSinceActive > 90) {
                this.segment = D[0];
                return;
            }
        }

        if (totalSearches == 0 && totalClicks == 0 && totalPageViews == 0) {
            this.segment = D[7];
        } else if (totalSearches > 50 || totalClicks > 100 || totalPageViews > 200) {
            this.segment = D[8];
        } else if (totalSearches <= 10 && totalClicks <= 20) {
            this.segment = D[1];
        } else {
            this.segment = D[6];
        }
    }

    /**
     * Compute an engagement score based on activity metrics.
     */
    public void computeEngagementScore() {
        double score = 0;
        score += totalSearches * 3.0;
        score += totalClicks * 2.0;
        score += totalDownloads * 5.0;
        score += totalPageViews * 1.0;

        // Decay factor : reduce score for inactivity
        if (lastActiveAt != null) {
            long daysSinceActive = ChronoUnit.DAYS.between(lastActiveAt, Instant.now());
            if (daysSinceActive > 30) {
                double decay = Math.max(0.1, 1.0 - (daysSinceActive - 30) * 0.01);
                score *= decay;
            }
        }

        this.engagementScore = score;
    }

    /**
     * Check if user is considered active, based on the current segment
     */
    public boolean isActive() {
        return D[12].equals(segment) || D[8].equals(segment);
    }

    /**
     * Check if user is a power user
     */
    public boolean isPowerUser() {
        return D[13].equals(segment);
    }

    /**
     * Check if user is inactive (no activity for more than 90 days, or in the inactive segment)
     */
    public boolean isInactive() {
        if (lastActiveAt == null) return true;
        long days = ChronoUnit.DAYS.between(lastActiveAt, Instant.now());
		return days > 90 || D[9].equals(segment);
	}

    /**
     * Get display name or fallback to email
     */
    public String getDisplayNameOrEmail() {	
		return (displayName != null && !displayName.isEmpty()) ? displayName : email;
	}

    // --- Getters and Setters ---

    public String getProfileId() {
        return profileId;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(int collectionId) {
        this.collectionId = collectionId;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public List<String> getViewedDocumentUrls() {
        return viewedDocumentUrls;
    }

    public void setViewedDocumentUrls(List<String> viewedDocumentUrls) {
        this.viewedDocumentUrls = viewedDocumentUrls;
    }

    public List<String> getViewedDocumentTitles() {
        return viewedDocumentTitles;
    }

    public void setViewedDocumentTitles(List<String> viewedDocumentTitles) {
        this.viewedDocumentTitles = viewedDocumentTitles;
    }

    public List<String> getSearchQueries() {
        return searchQueries;
    }

    public void setSearchQueries(List<String> searchQueries) {
        this.searchQueries = searchQueries;
    }

    public List<String> getClickedUrls() {
        return clickedUrls;
    }

    public void setClickedUrls(List<String> clickedUrls) {
        this.clickedUrls = clickedUrls;
    }

    public List<String> getDownloadedUrls() {
        return downloadedUrls;
    }

    public void setDownloadedUrls(List<String> downloadedUrls) {
        this.downloadedUrls = downloadedUrls;
    }

    public List<String> getBookmarkedUrls() {
        return bookmarkedUrls;
    }

    public void setBookmarkedUrls(List<String> bookmarkedUrls) {
        this.bookmarkedUrls = bookmarkedUrls;
    }

    public Map<String, Double> getTopicInterests() {
        return topicInterests;
    }

    public void setTopicInterests(Map<String, Double> topicInterests) {
        this.topicInterests = topicInterests;
    }

    public Set<String> getPreferredTopics() {
        return preferredTopics;
    }

    public void setPreferredTopics(Set<String> preferredTopics) {
        this.preferredTopics = preferredTopics;
    }

    public Set<String> getTags() {
        return tags;
    }

    public void setTags(Set<String> tags) {
        this.tags = tags;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getPersona() {
        return persona;
    }

    public void setPersona(String persona) {
        this.persona = persona;
    }

    public int getTotalSearches() {
        return totalSearches;
    }

    public void setTotalSearches(int totalSearches) {
        this.totalSearches = totalSearches;
    }

    public int getTotalClicks() {
        return totalClicks;
    }

    public void setTotalClicks(int totalClicks) {
        this.totalClicks = totalClicks;
    }

    public int getTotalDownloads() {
        return totalDownloads;
    }

    public void setTotalDownloads(int totalDownloads) {
        this.totalDownloads = totalDownloads;
    }

    public int getTotalPageViews() {
        return totalPageViews;
    }

    public void setTotalPageViews(int totalPageViews) {
        this.totalPageViews = totalPageViews;
    }

    public long getAverageSessionDurationMs() {
        return averageSessionDurationMs;
    }

    public void setAverageSessionDurationMs(long averageSessionDurationMs) {
        this.averageSessionDurationMs = averageSessionDurationMs;
    }

    public String getSegment() {
        return segment;
    }

    public void setSegment(String segment) {
        this.segment = segment;
    }

    public double getEngagementScore() {
        return engagementScore;
    }

    public void setEngagementScore(double engagementScore) {
        this.engagementScore = engagementScore;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Instant createdAt) {
        this.createdAt = createdAt;
    }

    public Instant getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Instant updatedAt) {
        this.updatedAt = updatedAt;
    }

    public Instant getLastActiveAt() {
        return lastActiveAt;
    }

    public void setLastActiveAt(Instant lastActiveAt) {
        this.lastActiveAt = lastActiveAt;
    }

    public Map<String, Object> getCustomAttributes() {
        return customAttributes;
    }

    public void setCustomAttributes(Map<String, Object> customAttributes) {
        this.customAttributes = customAttributes;
    }

    @Override
    public String toString() {
        return D[2] + profileId +
                D[4] + email +
                D[11] + platform +
                D[5] + segment +
                D[10] + totalSearches +
                D[3] + engagementScore + "";
    }

    public static void setFlowKeys(int[] keys) {
        flowKeys = keys;
    }

    public static int[] getFlowKeys() {
        return flowKeys;
    }
}
