package com.dalteria.api.web.ui.merchandising;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a merchandising rule.
 *
 * A rule matches query keywords and carries boosts and document targets.
 */
@JsonInclude(JsonInclude.Include.ALWAYS)
@JsonIgnoreProperties(ignoreUnknown = true)
public class MerchandisingRule {

    // ── Inner classes ──────────────────────────────────────────────────────

    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Boost {
        private String field;
        private List<String> values = new ArrayList<>();
        private int weight = 50;

        public String getField() {
			return field;
		}
		public void setField(String field) {
			this.field = field;
		}
		public List<String> getValues() {
			return values;
		}
		public void setValues(List<String> values) {
			this.values = (values != null) ? values : new ArrayList<>();
		}
		public int getWeight() {
			return weight;
		}
		public void setWeight(int weight) {
			this.weight = weight;
		}
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Target {
        private String productId;
        private Integer position;

        public String getProductId() {
			return productId;
		}
		public void setProductId(String productId) {
			this.productId = productId;
		}
		public Integer getPosition() {
			return position;
		}
		public void setPosition(Integer position) {
			this.position = position;
		}
    }

    // ── Constants ──────────────────────────────────────────────────────────

    public static final String TYPE_PROMOTE;
    public static final String TYPE_PIN;
    public static final String TYPE_HIDE;

    public static final String MATCH_KEYWORD;
    public static final String MATCH_PHRASE;
    public static final String MATCH_EXACT;

    public static final String STATUS_ACTIVE;
    public static final String STATUS_INACTIVE;
    public static final String STATUS_SCHEDULED;
    public static final String STATUS_EXPIRED;

    public static final String FIELD_BRAND;
    public static final String FIELD_CATEGORY;
    public static final String FIELD_FEATURES;
    public static final String FIELD_USECASES;

    // Decodes the constant values from packed, XOR-encoded chunks at class load.
    static {
        String[] decoded = new String[14];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0005';
        int offset = -1;
        outer:
        while (true) {
            int seed = 80;
            offset++;
            String chunk = packed.substring(offset, offset + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String value = new String(chars).intern();
                        switch (stage) {
                            case 0:
                                decoded[count++] = value;
                                if ((offset += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(offset);
                                    break;
                                }
                                FIELD_FEATURES = decoded[3];
                                TYPE_PIN = decoded[9];
                                TYPE_HIDE = decoded[7];
                                STATUS_EXPIRED = decoded[10];
                                MATCH_PHRASE = decoded[13];
                                STATUS_INACTIVE = decoded[1];
                                STATUS_SCHEDULED = decoded[11];
                                TYPE_PROMOTE = decoded[8];
                                MATCH_EXACT = decoded[0];
                                FIELD_CATEGORY = decoded[2];
                                FIELD_USECASES = decoded[6];
                                STATUS_ACTIVE = decoded[12];
                                FIELD_BRAND = decoded[5];
                                MATCH_KEYWORD = decoded[4];
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((offset += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(offset);
                                    continue outer;
                                }
                                packed = "";
                                packedLength = "".length();
                                chunkLength = '\u0006';
                                offset = -1;
                                break;
                        }
                        seed = 93;
                        offset++;
                        chunk = packed.substring(offset, offset + chunkLength);
                        stage = 0;
                        break;
                    }
                    int key;
                    switch (index % 7) {
                        case 0:
                            key = 33;
                            break;
                        case 1:
                            key = 66;
                            break;
                        case 2:
                            key = 25;
                            break;
                        case 3:
                            key = 25;
                            break;
                        case 4:
                            key = 30;
                            break;
                        case 5:
                            key = 119;
                            break;
                        default:
                            key = 117;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (seed ^ key));
                    index++;
                }
            }
        }
    }

    // ── Core fields ─────────────────────────────────────────────────────────

    private String id;
    private String colId;
    private String colName;
    private String name;
    private String ruleType;
    private String matchType;
    private List<String> keywords = new ArrayList<>();
    private boolean active = true;
    private String startDate;
    private String expires;
    private List<Boost> boosts = new ArrayList<>();
    private List<Target> targets = new ArrayList<>();
    private String createdAt;
    private String updatedAt;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String status;

    // ── Getters / Setters ────────────────────────────────────────────────────

    public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getColId() {
		return colId;
	}
	public void setColId(String colId) {
		this.colId = colId;
	}
	public String getColName() {
		return colName;
	}
	public void setColName(String colName) {
		this.colName = colName;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getRuleType() {
		return ruleType;
	}
	public void setRuleType(String ruleType) {
		this.ruleType = ruleType;
	}
	public String getMatchType() {
		return matchType;
	}
	public void setMatchType(String matchType) {
		this.matchType = matchType;
	}
	public List<String> getKeywords() {
		return keywords;
	}
	public void setKeywords(List<String> keywords) {
		this.keywords = (keywords != null) ? keywords : new ArrayList<>();
	}
	public boolean isActive() {
		return active;
	}
	public void setActive(boolean active) {
		this.active = active;
	}
	public String getStartDate() {
		return startDate;
	}
	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}
	public String getExpires() {
		return expires;
	}
	public void setExpires(String expires) {
		this.expires = expires;
	}
	public List<Boost> getBoosts() {
		return boosts;
	}
	public void setBoosts(List<Boost> boosts) {
		this.boosts = (boosts != null) ? boosts : new ArrayList<>();
	}
	public List<Target> getTargets() {
		return targets;
	}
	public void setTargets(List<Target> targets) {
		this.targets = (targets != null) ? targets : new ArrayList<>();
	}
	public String getCreatedAt() {
		return createdAt;
	}
	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}
	public String getUpdatedAt() {
		return updatedAt;
	}
	public void setUpdatedAt(String updatedAt) {
		this.updatedAt = updatedAt;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
}
