/*
 * Builds a fixed, read-only permission table for MCP tools and answers lookups against it by tool
 * name and user role. The static initializer first fills a 280-slot string table, then creates
 * three collections (category to per-role permission, tool name to category, and tool names
 * needing a group check) and fills them in that order, because the name maps index into the string
 * table. getPermission resolves a tool to its category and then to the role's level; canAccess and
 * getAccessibleTools build on it, while requiresGroupCheck reads its own set without looking at
 * role or category. The collections are written only during class initialization and only read
 * afterwards, so class-init ordering guarantees every caller sees them fully populated.
 */
package com.dalteria.mcp.security;

import com.dalteria.api.web.ui.DalteRiaUserRoles;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Role-based permission table for MCP tools.
 *
 * <p>Maps tool names to tool categories and, per category, assigns a permission level to each of
 * the DalteRia user roles: SUPER_ADMIN, ADMIN, MANAGER, BUSINESS_USER, CONTENT_MANAGER.
 *
 * @see McpSecurityContext
 */
public class McpRolePermissions {

  /** Permission level per role for each tool category. */
  private static final Map<ToolCategory, Map<DalteRiaUserRoles, Permission>> permissionsByCategory;

  /** Tool name to category mapping. */
  private static final Map<String, ToolCategory> categoryByTool;

  /** Tools that require an additional group membership check. */
  private static final Set<String> groupCheckTools;

  /** Decoded tool name table. */
  private static final String[] strings;

  static {
    // Decode the tool name table
    String[] decoded = new String[280];
    // Next free slot in the decoded table; it rises by one per segment, so a source yielding more
    // than 280 segments would throw ArrayIndexOutOfBoundsException inside the static initializer
    // and fail class loading.
    int decodedIndex = 0;
    // Encoded text for the first source; it is swapped for the second source's text once the first
    // is used up.
    String encoded = "";
    // End bound for offset in the current source; each length check compares against it before
    // reading another length character.
    int len = "".length();
    // Length of the first segment; every later segment length is read from the encoded text
    // itself, and the char widens to an int when passed to substring.
    char chunkLength = '%';
    // Starts one before the text because each pass begins with offset++, which normally skips a
    // length character and here just moves to index 0.
    int offset = -1;
    // Labeled so the inner branches can either restart a first-source pass with the key reset or
    // leave both loops when the second source ends.
    outer:
    while (true) {
      // Key for first-source segments; each restart through the label resets it here, while
      // second-source segments use the value set at the bottom of the inner loop.
      int xorKey = 6;
      offset++;
      // The segment is the chunkLength characters right after the length character just skipped.
      String seg = encoded.substring(offset, offset + chunkLength);
      // Source marker: -1 while reading the first source, 0 once the second source has started; it
      // decides what happens after each segment.
      int mode = -1;
      while (true) {
        char[] chars = seg.toCharArray();
        for (int ci = 0; ci < chars.length; ci++) {
          // The mask cycles through seven values by character position, so position 7 reuses the
          // position-0 mask and a 9-character segment applies the first two masks twice.
          int mask =
              switch (ci % 7) {
                case 0 -> 4;
                case 1 -> 3;
                case 2 -> 52;
                case 3 -> 29;
                case 4 -> 102;
                case 5 -> 94;
                default -> 67;
              };
          // Each character is XORed with the source key combined with the position mask; XOR is
          // its own inverse, so the same key and mask sequence turns the output back into the
          // input.
          chars[ci] = (char) (chars[ci] ^ (xorKey ^ mask));
        }
        // Interning makes equal names share one String instance; map and set lookups still compare
        // with equals, so callers need not pass interned strings.
        String word = new String(chars).intern();
        // Entries are stored in decode order, and the init methods below address them only by this
        // index, so changing the order of the encoded data moves every tool name to a different
        // category.
        decoded[decodedIndex++] = word;
        // Moves offset onto the character that holds the next segment's length, or to the end of
        // the text.
        offset += chunkLength;
        // Second-source path: read another length and stay in the inner loop, or stop decoding
        // when the text is used up.
        if (mode == 0) {
          if (offset < len) {
            // Falls through to the key assignment below, so every second-source segment keeps the
            // second key rather than the first.
            chunkLength = encoded.charAt(offset);
          } else {
            // End of the second source ends all decoding; the table then holds decodedIndex
            // entries.
            break outer;
          }
        } else {
          // First-source path: more text means another first-source segment via the outer loop,
          // otherwise switch sources.
          if (offset < len) {
            chunkLength = encoded.charAt(offset);
            // Restarting the outer loop resets the key to the first-source value and skips the
            // length character.
            continue outer;
          }
          // Switches to the second source; from here on, len and offset refer to this text.
          encoded = "";
          len = "".length();
          // Length of the second source's first segment, since no length character precedes it.
          chunkLength = '\u001e';
          // Reset to one before the start so the increment below lands on index 0.
          offset = -1;
        }
        // Key for every second-source segment, set before each one is read.
        xorKey = 53;
        // Skips the length character (or moves from -1 to 0 for the first second-source segment).
        offset++;
        seg = encoded.substring(offset, offset + chunkLength);
        // Marks the second source so the next pass takes the branch that can end decoding.
        mode = 0;
      }
    }

    // Published only after decoding finishes, since every init method below reads from it.
    strings = decoded;
    // EnumMap keeps categories in enum declaration order and needs no hashing of keys.
    permissionsByCategory = new EnumMap<>(ToolCategory.class);
    categoryByTool = new HashMap<>();
    // A plain set of names; adding the same name twice keeps one entry.
    groupCheckTools = new HashSet<>();

    // Order matters only in that all three collections must exist and the string table must be
    // filled before these run; the three calls fill separate collections and do not depend on each
    // other.
    initPermissions();
    initToolCategories();
    initGroupCheckTools();
  }

  /**
   * Assigns one immutable Map.of row to every ToolCategory, each listing all five roles;
   * SUPER_ADMIN and ADMIN are FULL in every row, so they reach every tool. Map.of throws at
   * construction on a repeated role or a null, which would abort class initialization.
   */
  private static void initPermissions() {
    // SEARCH is open to all five roles with FULL.
    permissionsByCategory.put(
        ToolCategory.SEARCH,
        Map.of(
            DalteRiaUserRoles.SUPER_ADMIN, Permission.FULL,
            DalteRiaUserRoles.ADMIN, Permission.FULL,
            DalteRiaUserRoles.MANAGER, Permission.FULL,
            DalteRiaUserRoles.BUSINESS_USER, Permission.FULL,
            DalteRiaUserRoles.CONTENT_MANAGER, Permission.FULL));

    // Read access: BUSINESS_USER and CONTENT_MANAGER get READ_ONLY and MANAGER gets GROUP_ONLY, so
    // a level other than FULL is returned for the caller to enforce.
    permissionsByCategory.put(
        ToolCategory.COLLECTION_READ,
        Map.of(
            DalteRiaUserRoles.SUPER_ADMIN, Permission.FULL,
            DalteRiaUserRoles.ADMIN, Permission.FULL,
            DalteRiaUserRoles.MANAGER, Permission.GROUP_ONLY,
            DalteRiaUserRoles.BUSINESS_USER, Permission.READ_ONLY,
            DalteRiaUserRoles.CONTENT_MANAGER, Permission.READ_ONLY));

    // Unlike modifying, creating a collection gives MANAGER FULL, while the two non-manager roles
    // are DENIED.
    permissionsByCategory.put(
        ToolCategory.COLLECTION_CREATE,
        Map.of(
            DalteRiaUserRoles.SUPER_ADMIN, Permission.FULL,
            DalteRiaUserRoles.ADMIN, Permission.FULL,
            DalteRiaUserRoles.MANAGER, Permission.FULL,
            DalteRiaUserRoles.BUSINESS_USER, Permission.DENIED,
            DalteRiaUserRoles.CONTENT_MANAGER, Permission.DENIED));

    // MANAGER may modify only with GROUP_ONLY; BUSINESS_USER and CONTENT_MANAGER are DENIED.
    permissionsByCategory.put(
        ToolCategory.COLLECTION_MODIFY,
        Map.of(
            DalteRiaUserRoles.SUPER_ADMIN, Permission.FULL,
            DalteRiaUserRoles.ADMIN, Permission.FULL,
            DalteRiaUserRoles.MANAGER, Permission.GROUP_ONLY,
            DalteRiaUserRoles.BUSINESS_USER, Permission.DENIED,
            DalteRiaUserRoles.CONTENT_MANAGER, Permission.DENIED));

    // Same row as COLLECTION_READ: READ_ONLY for the two non-manager roles and GROUP_ONLY for
    // MANAGER.
    permissionsByCategory.put(
        ToolCategory.DOCUMENT_READ,
        Map.of(
            DalteRiaUserRoles.SUPER_ADMIN, Permission.FULL,
            DalteRiaUserRoles.ADMIN, Permission.FULL,
            DalteRiaUserRoles.MANAGER, Permission.GROUP_ONLY,
            DalteRiaUserRoles.BUSINESS_USER, Permission.READ_ONLY,
            DalteRiaUserRoles.CONTENT_MANAGER, Permission.READ_ONLY));

    // Document writes follow the COLLECTION_MODIFY pattern: admins FULL, MANAGER GROUP_ONLY,
    // others DENIED.
    permissionsByCategory.put(
        ToolCategory.DOCUMENT_WRITE,
        Map.of(
            DalteRiaUserRoles.SUPER_ADMIN, Permission.FULL,
            DalteRiaUserRoles.ADMIN, Permission.FULL,
            DalteRiaUserRoles.MANAGER, Permission.GROUP_ONLY,
            DalteRiaUserRoles.BUSINESS_USER, Permission.DENIED,
            DalteRiaUserRoles.CONTENT_MANAGER, Permission.DENIED));

    // Same levels as DOCUMENT_WRITE.
    permissionsByCategory.put(
        ToolCategory.DOCUMENT_DELETE,
        Map.of(
            DalteRiaUserRoles.SUPER_ADMIN, Permission.FULL,
            DalteRiaUserRoles.ADMIN, Permission.FULL,
            DalteRiaUserRoles.MANAGER, Permission.GROUP_ONLY,
            DalteRiaUserRoles.BUSINESS_USER, Permission.DENIED,
            DalteRiaUserRoles.CONTENT_MANAGER, Permission.DENIED));

    // All five roles get FULL, as with SEARCH.
    permissionsByCategory.put(
        ToolCategory.FEATURED_RESULTS,
        Map.of(
            DalteRiaUserRoles.SUPER_ADMIN, Permission.FULL,
            DalteRiaUserRoles.ADMIN, Permission.FULL,
            DalteRiaUserRoles.MANAGER, Permission.FULL,
            DalteRiaUserRoles.BUSINESS_USER, Permission.FULL,
            DalteRiaUserRoles.CONTENT_MANAGER, Permission.FULL));

    // All five roles get FULL.
    permissionsByCategory.put(
        ToolCategory.ANALYTICS,
        Map.of(
            DalteRiaUserRoles.SUPER_ADMIN, Permission.FULL,
            DalteRiaUserRoles.ADMIN, Permission.FULL,
            DalteRiaUserRoles.MANAGER, Permission.FULL,
            DalteRiaUserRoles.BUSINESS_USER, Permission.FULL,
            DalteRiaUserRoles.CONTENT_MANAGER, Permission.FULL));

    // All five roles get FULL.
    permissionsByCategory.put(
        ToolCategory.INSIGHTS,
        Map.of(
            DalteRiaUserRoles.SUPER_ADMIN, Permission.FULL,
            DalteRiaUserRoles.ADMIN, Permission.FULL,
            DalteRiaUserRoles.MANAGER, Permission.FULL,
            DalteRiaUserRoles.BUSINESS_USER, Permission.FULL,
            DalteRiaUserRoles.CONTENT_MANAGER, Permission.FULL));

    // All five roles get FULL, unlike the write, delete and generate FAQ rows that follow.
    permissionsByCategory.put(
        ToolCategory.FAQ_READ,
        Map.of(
            DalteRiaUserRoles.SUPER_ADMIN, Permission.FULL,
            DalteRiaUserRoles.ADMIN, Permission.FULL,
            DalteRiaUserRoles.MANAGER, Permission.FULL,
            DalteRiaUserRoles.BUSINESS_USER, Permission.FULL,
            DalteRiaUserRoles.CONTENT_MANAGER, Permission.FULL));

    // Admin-only row: MANAGER and below are DENIED.
    permissionsByCategory.put(
        ToolCategory.FAQ_WRITE,
        Map.of(
            DalteRiaUserRoles.SUPER_ADMIN, Permission.FULL,
            DalteRiaUserRoles.ADMIN, Permission.FULL,
            DalteRiaUserRoles.MANAGER, Permission.DENIED,
            DalteRiaUserRoles.BUSINESS_USER, Permission.DENIED,
            DalteRiaUserRoles.CONTENT_MANAGER, Permission.DENIED));

    // Admin-only, same as FAQ_WRITE.
    permissionsByCategory.put(
        ToolCategory.FAQ_DELETE,
        Map.of(
            DalteRiaUserRoles.SUPER_ADMIN, Permission.FULL,
            DalteRiaUserRoles.ADMIN, Permission.FULL,
            DalteRiaUserRoles.MANAGER, Permission.DENIED,
            DalteRiaUserRoles.BUSINESS_USER, Permission.DENIED,
            DalteRiaUserRoles.CONTENT_MANAGER, Permission.DENIED));

    // Admin-only, same as FAQ_WRITE.
    permissionsByCategory.put(
        ToolCategory.FAQ_GENERATE,
        Map.of(
            DalteRiaUserRoles.SUPER_ADMIN, Permission.FULL,
            DalteRiaUserRoles.ADMIN, Permission.FULL,
            DalteRiaUserRoles.MANAGER, Permission.DENIED,
            DalteRiaUserRoles.BUSINESS_USER, Permission.DENIED,
            DalteRiaUserRoles.CONTENT_MANAGER, Permission.DENIED));

    // All five roles get FULL, unlike the other FAQ rows that change data.
    permissionsByCategory.put(
        ToolCategory.FAQ_ANALYTICS,
        Map.of(
            DalteRiaUserRoles.SUPER_ADMIN, Permission.FULL,
            DalteRiaUserRoles.ADMIN, Permission.FULL,
            DalteRiaUserRoles.MANAGER, Permission.FULL,
            DalteRiaUserRoles.BUSINESS_USER, Permission.FULL,
            DalteRiaUserRoles.CONTENT_MANAGER, Permission.FULL));

    // All five roles get FULL.
    permissionsByCategory.put(
        ToolCategory.CHATBOT_CHAT,
        Map.of(
            DalteRiaUserRoles.SUPER_ADMIN, Permission.FULL,
            DalteRiaUserRoles.ADMIN, Permission.FULL,
            DalteRiaUserRoles.MANAGER, Permission.FULL,
            DalteRiaUserRoles.BUSINESS_USER, Permission.FULL,
            DalteRiaUserRoles.CONTENT_MANAGER, Permission.FULL));

    // MANAGER is limited to GROUP_ONLY; the two non-manager roles are DENIED.
    permissionsByCategory.put(
        ToolCategory.CHATBOT_MANAGE,
        Map.of(
            DalteRiaUserRoles.SUPER_ADMIN, Permission.FULL,
            DalteRiaUserRoles.ADMIN, Permission.FULL,
            DalteRiaUserRoles.MANAGER, Permission.GROUP_ONLY,
            DalteRiaUserRoles.BUSINESS_USER, Permission.DENIED,
            DalteRiaUserRoles.CONTENT_MANAGER, Permission.DENIED));

    // Same levels as CHATBOT_MANAGE, so chatbot analytics are not open to all roles the way
    // FAQ_ANALYTICS is.
    permissionsByCategory.put(
        ToolCategory.CHATBOT_ANALYTICS,
        Map.of(
            DalteRiaUserRoles.SUPER_ADMIN, Permission.FULL,
            DalteRiaUserRoles.ADMIN, Permission.FULL,
            DalteRiaUserRoles.MANAGER, Permission.GROUP_ONLY,
            DalteRiaUserRoles.BUSINESS_USER, Permission.DENIED,
            DalteRiaUserRoles.CONTENT_MANAGER, Permission.DENIED));

    // Admin-only row.
    permissionsByCategory.put(
        ToolCategory.AI_ASSIST,
        Map.of(
            DalteRiaUserRoles.SUPER_ADMIN, Permission.FULL,
            DalteRiaUserRoles.ADMIN, Permission.FULL,
            DalteRiaUserRoles.MANAGER, Permission.DENIED,
            DalteRiaUserRoles.BUSINESS_USER, Permission.DENIED,
            DalteRiaUserRoles.CONTENT_MANAGER, Permission.DENIED));

    // Admin-only row.
    permissionsByCategory.put(
        ToolCategory.SMARTSUGGEST,
        Map.of(
            DalteRiaUserRoles.SUPER_ADMIN, Permission.FULL,
            DalteRiaUserRoles.ADMIN, Permission.FULL,
            DalteRiaUserRoles.MANAGER, Permission.DENIED,
            DalteRiaUserRoles.BUSINESS_USER, Permission.DENIED,
            DalteRiaUserRoles.CONTENT_MANAGER, Permission.DENIED));

    // MANAGER gets FULL here rather than GROUP_ONLY; the two non-manager roles are DENIED.
    permissionsByCategory.put(
        ToolCategory.MANUAL_RANK,
        Map.of(
            DalteRiaUserRoles.SUPER_ADMIN, Permission.FULL,
            DalteRiaUserRoles.ADMIN, Permission.FULL,
            DalteRiaUserRoles.MANAGER, Permission.FULL,
            DalteRiaUserRoles.BUSINESS_USER, Permission.DENIED,
            DalteRiaUserRoles.CONTENT_MANAGER, Permission.DENIED));

    // All five roles get FULL.
    permissionsByCategory.put(
        ToolCategory.PCODE,
        Map.of(
            DalteRiaUserRoles.SUPER_ADMIN, Permission.FULL,
            DalteRiaUserRoles.ADMIN, Permission.FULL,
            DalteRiaUserRoles.MANAGER, Permission.FULL,
            DalteRiaUserRoles.BUSINESS_USER, Permission.FULL,
            DalteRiaUserRoles.CONTENT_MANAGER, Permission.FULL));

    // MANAGER GROUP_ONLY, others below it DENIED.
    permissionsByCategory.put(
        ToolCategory.AEM,
        Map.of(
            DalteRiaUserRoles.SUPER_ADMIN, Permission.FULL,
            DalteRiaUserRoles.ADMIN, Permission.FULL,
            DalteRiaUserRoles.MANAGER, Permission.GROUP_ONLY,
            DalteRiaUserRoles.BUSINESS_USER, Permission.DENIED,
            DalteRiaUserRoles.CONTENT_MANAGER, Permission.DENIED));

    // Same levels as AEM.
    permissionsByCategory.put(
        ToolCategory.EDS,
        Map.of(
            DalteRiaUserRoles.SUPER_ADMIN, Permission.FULL,
            DalteRiaUserRoles.ADMIN, Permission.FULL,
            DalteRiaUserRoles.MANAGER, Permission.GROUP_ONLY,
            DalteRiaUserRoles.BUSINESS_USER, Permission.DENIED,
            DalteRiaUserRoles.CONTENT_MANAGER, Permission.DENIED));

    // All five roles get FULL.
    permissionsByCategory.put(
        ToolCategory.RECOMMENDATION,
        Map.of(
            DalteRiaUserRoles.SUPER_ADMIN, Permission.FULL,
            DalteRiaUserRoles.ADMIN, Permission.FULL,
            DalteRiaUserRoles.MANAGER, Permission.FULL,
            DalteRiaUserRoles.BUSINESS_USER, Permission.FULL,
            DalteRiaUserRoles.CONTENT_MANAGER, Permission.FULL));

    // Admin-only row; tools mapped here are limited to SUPER_ADMIN and ADMIN no matter which
    // section of the name map they sit in.
    permissionsByCategory.put(
        ToolCategory.ADMINISTRATION,
        Map.of(
            DalteRiaUserRoles.SUPER_ADMIN, Permission.FULL,
            DalteRiaUserRoles.ADMIN, Permission.FULL,
            DalteRiaUserRoles.MANAGER, Permission.DENIED,
            DalteRiaUserRoles.BUSINESS_USER, Permission.DENIED,
            DalteRiaUserRoles.CONTENT_MANAGER, Permission.DENIED));

    // Admin-only row.
    permissionsByCategory.put(
        ToolCategory.SECURITY,
        Map.of(
            DalteRiaUserRoles.SUPER_ADMIN, Permission.FULL,
            DalteRiaUserRoles.ADMIN, Permission.FULL,
            DalteRiaUserRoles.MANAGER, Permission.DENIED,
            DalteRiaUserRoles.BUSINESS_USER, Permission.DENIED,
            DalteRiaUserRoles.CONTENT_MANAGER, Permission.DENIED));

    // MANAGER GROUP_ONLY, others below it DENIED.
    permissionsByCategory.put(
        ToolCategory.PRODUCT_DISCOVERY,
        Map.of(
            DalteRiaUserRoles.SUPER_ADMIN, Permission.FULL,
            DalteRiaUserRoles.ADMIN, Permission.FULL,
            DalteRiaUserRoles.MANAGER, Permission.GROUP_ONLY,
            DalteRiaUserRoles.BUSINESS_USER, Permission.DENIED,
            DalteRiaUserRoles.CONTENT_MANAGER, Permission.DENIED));

    // Admin-only row, stricter than PRODUCT_KG, which allows MANAGER with GROUP_ONLY.
    permissionsByCategory.put(
        ToolCategory.KNOWLEDGE_GRAPH,
        Map.of(
            DalteRiaUserRoles.SUPER_ADMIN, Permission.FULL,
            DalteRiaUserRoles.ADMIN, Permission.FULL,
            DalteRiaUserRoles.MANAGER, Permission.DENIED,
            DalteRiaUserRoles.BUSINESS_USER, Permission.DENIED,
            DalteRiaUserRoles.CONTENT_MANAGER, Permission.DENIED));

    // MANAGER GROUP_ONLY, others below it DENIED.
    permissionsByCategory.put(
        ToolCategory.PRODUCT_KG,
        Map.of(
            DalteRiaUserRoles.SUPER_ADMIN, Permission.FULL,
            DalteRiaUserRoles.ADMIN, Permission.FULL,
            DalteRiaUserRoles.MANAGER, Permission.GROUP_ONLY,
            DalteRiaUserRoles.BUSINESS_USER, Permission.DENIED,
            DalteRiaUserRoles.CONTENT_MANAGER, Permission.DENIED));

    // Admin-only row.
    permissionsByCategory.put(
        ToolCategory.LLM_SETTINGS,
        Map.of(
            DalteRiaUserRoles.SUPER_ADMIN, Permission.FULL,
            DalteRiaUserRoles.ADMIN, Permission.FULL,
            DalteRiaUserRoles.MANAGER, Permission.DENIED,
            DalteRiaUserRoles.BUSINESS_USER, Permission.DENIED,
            DalteRiaUserRoles.CONTENT_MANAGER, Permission.DENIED));

    // MANAGER GROUP_ONLY, others below it DENIED.
    permissionsByCategory.put(
        ToolCategory.DYNAMIC_AUTO,
        Map.of(
            DalteRiaUserRoles.SUPER_ADMIN, Permission.FULL,
            DalteRiaUserRoles.ADMIN, Permission.FULL,
            DalteRiaUserRoles.MANAGER, Permission.GROUP_ONLY,
            DalteRiaUserRoles.BUSINESS_USER, Permission.DENIED,
            DalteRiaUserRoles.CONTENT_MANAGER, Permission.DENIED));

    // MANAGER GROUP_ONLY, others below it DENIED.
    permissionsByCategory.put(
        ToolCategory.SITEMAP,
        Map.of(
            DalteRiaUserRoles.SUPER_ADMIN, Permission.FULL,
            DalteRiaUserRoles.ADMIN, Permission.FULL,
            DalteRiaUserRoles.MANAGER, Permission.GROUP_ONLY,
            DalteRiaUserRoles.BUSINESS_USER, Permission.DENIED,
            DalteRiaUserRoles.CONTENT_MANAGER, Permission.DENIED));

    // Same shape as the other rows despite the different line layout: admins FULL, MANAGER
    // GROUP_ONLY, others DENIED.
    permissionsByCategory.put(ToolCategory.CLOUD_STORAGE, Map.of(
        DalteRiaUserRoles.SUPER_ADMIN, Permission.FULL,
        DalteRiaUserRoles.ADMIN, Permission.FULL,
        DalteRiaUserRoles.MANAGER, Permission.GROUP_ONLY,
        DalteRiaUserRoles.BUSINESS_USER, Permission.DENIED,
        DalteRiaUserRoles.CONTENT_MANAGER, Permission.DENIED));

    // Admin-only row.
    permissionsByCategory.put(
        ToolCategory.UCP,
        Map.of(
            DalteRiaUserRoles.SUPER_ADMIN, Permission.FULL,
            DalteRiaUserRoles.ADMIN, Permission.FULL,
            DalteRiaUserRoles.MANAGER, Permission.DENIED,
            DalteRiaUserRoles.BUSINESS_USER, Permission.DENIED,
            DalteRiaUserRoles.CONTENT_MANAGER, Permission.DENIED));

    // Admin-only row.
    permissionsByCategory.put(
        ToolCategory.A2A,
        Map.of(
            DalteRiaUserRoles.SUPER_ADMIN, Permission.FULL,
            DalteRiaUserRoles.ADMIN, Permission.FULL,
            DalteRiaUserRoles.MANAGER, Permission.DENIED,
            DalteRiaUserRoles.BUSINESS_USER, Permission.DENIED,
            DalteRiaUserRoles.CONTENT_MANAGER, Permission.DENIED));

    // MANAGER GROUP_ONLY, others below it DENIED.
    permissionsByCategory.put(
        ToolCategory.AGENT,
        Map.of(
            DalteRiaUserRoles.SUPER_ADMIN, Permission.FULL,
            DalteRiaUserRoles.ADMIN, Permission.FULL,
            DalteRiaUserRoles.MANAGER, Permission.GROUP_ONLY,
            DalteRiaUserRoles.BUSINESS_USER, Permission.DENIED,
            DalteRiaUserRoles.CONTENT_MANAGER, Permission.DENIED));

    // Admin-only row.
    permissionsByCategory.put(
        ToolCategory.LOGGING,
        Map.of(
            DalteRiaUserRoles.SUPER_ADMIN, Permission.FULL,
            DalteRiaUserRoles.ADMIN, Permission.FULL,
            DalteRiaUserRoles.MANAGER, Permission.DENIED,
            DalteRiaUserRoles.BUSINESS_USER, Permission.DENIED,
            DalteRiaUserRoles.CONTENT_MANAGER, Permission.DENIED));

    // Admin-only row; this is the last category in the enum, so every enum value now has a row.
    permissionsByCategory.put(
        ToolCategory.USER_MANAGEMENT,
        Map.of(
            DalteRiaUserRoles.SUPER_ADMIN, Permission.FULL,
            DalteRiaUserRoles.ADMIN, Permission.FULL,
            DalteRiaUserRoles.MANAGER, Permission.DENIED,
            DalteRiaUserRoles.BUSINESS_USER, Permission.DENIED,
            DalteRiaUserRoles.CONTENT_MANAGER, Permission.DENIED));
  }

  /**
   * Maps each decoded name to one category. The banner comments only group the lines; the category
   * on each line decides access, and several lines differ from their banner. HashMap.put replaces
   * on a repeated name, so if two indices held equal names, the later line would win. Any name not
   * put here takes getPermission's admin-only default.
   */
  private static void initToolCategories() {
    // =========================================================================
    // SEARCH TOOLS
    // =========================================================================
    categoryByTool.put(strings[108], ToolCategory.SEARCH);
    // Names under this banner use SEARCH, so all five roles get FULL, except the next line.
    categoryByTool.put(strings[160], ToolCategory.SEARCH);
    // Despite the search banner, this name is ADMINISTRATION, so only SUPER_ADMIN and ADMIN reach
    // it.
    categoryByTool.put(strings[126], ToolCategory.ADMINISTRATION);
    categoryByTool.put(strings[173], ToolCategory.SEARCH);
    categoryByTool.put(strings[128], ToolCategory.SEARCH);

    // =========================================================================
    // COLLECTION TOOLS
    // =========================================================================
    categoryByTool.put(strings[100], ToolCategory.COLLECTION_READ);
    // Collection creation is the one collection entry where MANAGER gets FULL.
    categoryByTool.put(strings[84], ToolCategory.COLLECTION_CREATE);
    // COLLECTION_MODIFY entries give MANAGER GROUP_ONLY and deny BUSINESS_USER and
    // CONTENT_MANAGER.
    categoryByTool.put(strings[172], ToolCategory.COLLECTION_MODIFY);
    categoryByTool.put(strings[80], ToolCategory.COLLECTION_MODIFY);
    categoryByTool.put(strings[203], ToolCategory.COLLECTION_MODIFY);
    categoryByTool.put(strings[144], ToolCategory.COLLECTION_MODIFY);
    categoryByTool.put(strings[246], ToolCategory.COLLECTION_MODIFY);
    // This name uses DYNAMIC_AUTO, not COLLECTION_MODIFY; both rows give the same levels today,
    // but editing one row would not change the other.
    categoryByTool.put(strings[146], ToolCategory.DYNAMIC_AUTO);
    categoryByTool.put(strings[49], ToolCategory.COLLECTION_MODIFY);
    categoryByTool.put(strings[195], ToolCategory.COLLECTION_MODIFY);

    // =========================================================================
    // DOCUMENT TOOLS
    // =========================================================================
    categoryByTool.put(strings[5], ToolCategory.DOCUMENT_WRITE);
    // Document reads give BUSINESS_USER and CONTENT_MANAGER READ_ONLY rather than DENIED.
    categoryByTool.put(strings[25], ToolCategory.DOCUMENT_READ);
    categoryByTool.put(strings[240], ToolCategory.DOCUMENT_READ);

    // =========================================================================
    // FEATURED RESULTS TOOLS
    // =========================================================================
    categoryByTool.put(strings[35], ToolCategory.FEATURED_RESULTS);

    // =========================================================================
    // ANALYTICS & INSIGHTS TOOLS
    // =========================================================================
    categoryByTool.put(strings[102], ToolCategory.ANALYTICS);
    // Both analytics names are open to every role with FULL.
    categoryByTool.put(strings[241], ToolCategory.ANALYTICS);
    // INSIGHTS has the same all-FULL row as ANALYTICS.
    categoryByTool.put(strings[170], ToolCategory.INSIGHTS);

    // =========================================================================
    // FAQ TOOLS
    // =========================================================================
    categoryByTool.put(strings[274], ToolCategory.FAQ_WRITE);
    // Generation is admin-only, like writing and deleting FAQs.
    categoryByTool.put(strings[263], ToolCategory.FAQ_GENERATE);
    categoryByTool.put(strings[153], ToolCategory.FAQ_DELETE);
    // FAQ analytics names are open to all roles, unlike the rest of the FAQ group.
    categoryByTool.put(strings[27], ToolCategory.FAQ_ANALYTICS);
    categoryByTool.put(strings[212], ToolCategory.FAQ_ANALYTICS);

    // =========================================================================
    // CHATBOT TOOLS
    // =========================================================================
    categoryByTool.put(strings[82], ToolCategory.CHATBOT_CHAT);
    // Every other chatbot name is CHATBOT_MANAGE or CHATBOT_ANALYTICS, giving MANAGER GROUP_ONLY
    // and denying the two non-manager roles.
    categoryByTool.put(strings[242], ToolCategory.CHATBOT_MANAGE);
    categoryByTool.put(strings[257], ToolCategory.CHATBOT_ANALYTICS);
    categoryByTool.put(strings[168], ToolCategory.CHATBOT_ANALYTICS);
    categoryByTool.put(strings[187], ToolCategory.CHATBOT_MANAGE);
    categoryByTool.put(strings[264], ToolCategory.CHATBOT_MANAGE);
    categoryByTool.put(strings[79], ToolCategory.CHATBOT_MANAGE);
    categoryByTool.put(strings[197], ToolCategory.CHATBOT_MANAGE);
    categoryByTool.put(strings[109], ToolCategory.CHATBOT_MANAGE);
    categoryByTool.put(strings[149], ToolCategory.CHATBOT_MANAGE);

    // =========================================================================
    // AI ASSIST TOOLS
    // =========================================================================
    categoryByTool.put(strings[103], ToolCategory.AI_ASSIST);

    // =========================================================================
    // SMARTSUGGEST TOOLS
    // =========================================================================
    categoryByTool.put(strings[194], ToolCategory.SMARTSUGGEST);
    // Both SMARTSUGGEST names are admin-only.
    categoryByTool.put(strings[141], ToolCategory.SMARTSUGGEST);

    // =========================================================================
    // MANUAL RANK TOOLS
    // =========================================================================
    categoryByTool.put(strings[192], ToolCategory.MANUAL_RANK);

    // =========================================================================
    // RECOMMENDATION TOOLS
    // =========================================================================
    categoryByTool.put(strings[40], ToolCategory.RECOMMENDATION);
    // Under the recommendation banner but mapped to ANALYTICS; both rows are all-FULL today.
    categoryByTool.put(strings[259], ToolCategory.ANALYTICS);
    // Mapped to DOCUMENT_READ, so BUSINESS_USER and CONTENT_MANAGER get READ_ONLY and MANAGER
    // GROUP_ONLY, stricter than the all-FULL RECOMMENDATION row.
    categoryByTool.put(strings[26], ToolCategory.DOCUMENT_READ);
    categoryByTool.put(strings[43], ToolCategory.DOCUMENT_READ);

    // =========================================================================
    // PCODE TOOLS
    // =========================================================================
    categoryByTool.put(strings[96], ToolCategory.PCODE);
    // PCODE is all-FULL, so each of these names is open to every role.
    categoryByTool.put(strings[177], ToolCategory.PCODE);
    categoryByTool.put(strings[216], ToolCategory.PCODE);
    categoryByTool.put(strings[11], ToolCategory.PCODE);

    // =========================================================================
    // AEM TOOLS
    // =========================================================================
    categoryByTool.put(strings[118], ToolCategory.AEM);
    // Each AEM name gives MANAGER GROUP_ONLY and denies the two non-manager roles.
    categoryByTool.put(strings[67], ToolCategory.AEM);
    categoryByTool.put(strings[223], ToolCategory.AEM);
    categoryByTool.put(strings[124], ToolCategory.AEM);
    categoryByTool.put(strings[249], ToolCategory.AEM);

    // =========================================================================
    // EDS TOOLS
    // =========================================================================
    categoryByTool.put(strings[275], ToolCategory.EDS);
    // EDS names follow the same levels as AEM.
    categoryByTool.put(strings[106], ToolCategory.EDS);
    categoryByTool.put(strings[137], ToolCategory.EDS);
    categoryByTool.put(strings[130], ToolCategory.EDS);
    categoryByTool.put(strings[278], ToolCategory.EDS);

    // =========================================================================
    // PRODUCT DISCOVERY TOOLS
    // =========================================================================
    categoryByTool.put(strings[18], ToolCategory.PRODUCT_DISCOVERY);
    // Product discovery names give MANAGER GROUP_ONLY; BUSINESS_USER and CONTENT_MANAGER are
    // DENIED.
    categoryByTool.put(strings[95], ToolCategory.PRODUCT_DISCOVERY);
    categoryByTool.put(strings[39], ToolCategory.PRODUCT_DISCOVERY);
    categoryByTool.put(strings[24], ToolCategory.PRODUCT_DISCOVERY);
    categoryByTool.put(strings[2], ToolCategory.PRODUCT_DISCOVERY);
    categoryByTool.put(strings[253], ToolCategory.PRODUCT_DISCOVERY);
    categoryByTool.put(strings[196], ToolCategory.PRODUCT_DISCOVERY);
    categoryByTool.put(strings[180], ToolCategory.PRODUCT_DISCOVERY);
    categoryByTool.put(strings[12], ToolCategory.PRODUCT_DISCOVERY);
    categoryByTool.put(strings[129], ToolCategory.PRODUCT_DISCOVERY);
    categoryByTool.put(strings[190], ToolCategory.PRODUCT_DISCOVERY);
    categoryByTool.put(strings[154], ToolCategory.PRODUCT_DISCOVERY);
    categoryByTool.put(strings[229], ToolCategory.PRODUCT_DISCOVERY);
    categoryByTool.put(strings[45], ToolCategory.PRODUCT_DISCOVERY);
    categoryByTool.put(strings[138], ToolCategory.PRODUCT_DISCOVERY);
    categoryByTool.put(strings[183], ToolCategory.PRODUCT_DISCOVERY);

    // =========================================================================
    // KNOWLEDGE GRAPH TOOLS
    // =========================================================================
    categoryByTool.put(strings[8], ToolCategory.KNOWLEDGE_GRAPH);
    // Knowledge graph names are admin-only, unlike the product knowledge graph names below.
    categoryByTool.put(strings[42], ToolCategory.KNOWLEDGE_GRAPH);
    categoryByTool.put(strings[232], ToolCategory.KNOWLEDGE_GRAPH);
    categoryByTool.put(strings[222], ToolCategory.KNOWLEDGE_GRAPH);
    categoryByTool.put(strings[267], ToolCategory.KNOWLEDGE_GRAPH);

    // =========================================================================
    // PRODUCT KNOWLEDGE GRAPH TOOLS
    // =========================================================================
    categoryByTool.put(strings[88], ToolCategory.PRODUCT_KG);
    // PRODUCT_KG allows MANAGER with GROUP_ONLY.
    categoryByTool.put(strings[113], ToolCategory.PRODUCT_KG);
    categoryByTool.put(strings[17], ToolCategory.PRODUCT_KG);
    categoryByTool.put(strings[175], ToolCategory.PRODUCT_KG);
    categoryByTool.put(strings[252], ToolCategory.PRODUCT_KG);
    categoryByTool.put(strings[46], ToolCategory.PRODUCT_KG);

    // =========================================================================
    // LLM SETTINGS TOOLS
    // =========================================================================
    categoryByTool.put(strings[121], ToolCategory.LLM_SETTINGS);
    // Each LLM settings name is admin-only; a MANAGER call to any of them gets DENIED.
    categoryByTool.put(strings[71], ToolCategory.LLM_SETTINGS);
    categoryByTool.put(strings[0], ToolCategory.LLM_SETTINGS);
    categoryByTool.put(strings[230], ToolCategory.LLM_SETTINGS);
    categoryByTool.put(strings[218], ToolCategory.LLM_SETTINGS);
    categoryByTool.put(strings[16], ToolCategory.LLM_SETTINGS);
    categoryByTool.put(strings[110], ToolCategory.LLM_SETTINGS);
    categoryByTool.put(strings[209], ToolCategory.LLM_SETTINGS);
    categoryByTool.put(strings[89], ToolCategory.LLM_SETTINGS);
    categoryByTool.put(strings[13], ToolCategory.LLM_SETTINGS);
    categoryByTool.put(strings[98], ToolCategory.LLM_SETTINGS);
    categoryByTool.put(strings[251], ToolCategory.LLM_SETTINGS);
    categoryByTool.put(strings[258], ToolCategory.LLM_SETTINGS);
    categoryByTool.put(strings[122], ToolCategory.LLM_SETTINGS);
    categoryByTool.put(strings[9], ToolCategory.LLM_SETTINGS);
    categoryByTool.put(strings[207], ToolCategory.LLM_SETTINGS);
    categoryByTool.put(strings[243], ToolCategory.LLM_SETTINGS);
    categoryByTool.put(strings[53], ToolCategory.LLM_SETTINGS);
    categoryByTool.put(strings[51], ToolCategory.LLM_SETTINGS);
    categoryByTool.put(strings[10], ToolCategory.LLM_SETTINGS);
    categoryByTool.put(strings[205], ToolCategory.LLM_SETTINGS);
    categoryByTool.put(strings[37], ToolCategory.LLM_SETTINGS);
    categoryByTool.put(strings[233], ToolCategory.LLM_SETTINGS);
    categoryByTool.put(strings[59], ToolCategory.LLM_SETTINGS);
    categoryByTool.put(strings[52], ToolCategory.LLM_SETTINGS);
    categoryByTool.put(strings[104], ToolCategory.LLM_SETTINGS);
    categoryByTool.put(strings[14], ToolCategory.LLM_SETTINGS);
    categoryByTool.put(strings[255], ToolCategory.LLM_SETTINGS);
    categoryByTool.put(strings[161], ToolCategory.LLM_SETTINGS);
    categoryByTool.put(strings[254], ToolCategory.LLM_SETTINGS);
    categoryByTool.put(strings[57], ToolCategory.LLM_SETTINGS);

    // =========================================================================
    // SITEMAP TOOLS
    // =========================================================================
    categoryByTool.put(strings[261], ToolCategory.SITEMAP);
    categoryByTool.put(strings[215], ToolCategory.SITEMAP);

    // =========================================================================
    // CLOUD STORAGE TOOLS
    // =========================================================================
    categoryByTool.put(strings[20], ToolCategory.CLOUD_STORAGE);
    // Cloud storage names give MANAGER GROUP_ONLY; the two non-manager roles are DENIED.
    categoryByTool.put(strings[270], ToolCategory.CLOUD_STORAGE);
    categoryByTool.put(strings[142], ToolCategory.CLOUD_STORAGE);
    categoryByTool.put(strings[247], ToolCategory.CLOUD_STORAGE);
    categoryByTool.put(strings[225], ToolCategory.CLOUD_STORAGE);
    categoryByTool.put(strings[163], ToolCategory.CLOUD_STORAGE);
    categoryByTool.put(strings[31], ToolCategory.CLOUD_STORAGE);
    categoryByTool.put(strings[228], ToolCategory.CLOUD_STORAGE);
    categoryByTool.put(strings[90], ToolCategory.CLOUD_STORAGE);
    categoryByTool.put(strings[244], ToolCategory.CLOUD_STORAGE);
    categoryByTool.put(strings[15], ToolCategory.CLOUD_STORAGE);
    categoryByTool.put(strings[210], ToolCategory.CLOUD_STORAGE);
    categoryByTool.put(strings[120], ToolCategory.CLOUD_STORAGE);
    categoryByTool.put(strings[155], ToolCategory.CLOUD_STORAGE);
    categoryByTool.put(strings[182], ToolCategory.CLOUD_STORAGE);
    categoryByTool.put(strings[279], ToolCategory.CLOUD_STORAGE);
    categoryByTool.put(strings[41], ToolCategory.CLOUD_STORAGE);
    categoryByTool.put(strings[3], ToolCategory.CLOUD_STORAGE);
    categoryByTool.put(strings[186], ToolCategory.CLOUD_STORAGE);
    categoryByTool.put(strings[265], ToolCategory.CLOUD_STORAGE);
    categoryByTool.put(strings[234], ToolCategory.CLOUD_STORAGE);
    categoryByTool.put(strings[28], ToolCategory.CLOUD_STORAGE);
    categoryByTool.put(strings[211], ToolCategory.CLOUD_STORAGE);
    categoryByTool.put(strings[184], ToolCategory.CLOUD_STORAGE);
    categoryByTool.put(strings[68], ToolCategory.CLOUD_STORAGE);

    // =========================================================================
    // UCP TOOLS
    // =========================================================================
    categoryByTool.put(strings[34], ToolCategory.UCP);
    // Each UCP name is admin-only.
    categoryByTool.put(strings[272], ToolCategory.UCP);
    categoryByTool.put(strings[235], ToolCategory.UCP);
    categoryByTool.put(strings[116], ToolCategory.UCP);
    categoryByTool.put(strings[198], ToolCategory.UCP);
    categoryByTool.put(strings[36], ToolCategory.UCP);
    categoryByTool.put(strings[171], ToolCategory.UCP);
    categoryByTool.put(strings[97], ToolCategory.UCP);
    categoryByTool.put(strings[123], ToolCategory.UCP);
    categoryByTool.put(strings[114], ToolCategory.UCP);
    categoryByTool.put(strings[22], ToolCategory.UCP);
    categoryByTool.put(strings[231], ToolCategory.UCP);
    categoryByTool.put(strings[44], ToolCategory.UCP);
    categoryByTool.put(strings[23], ToolCategory.UCP);
    categoryByTool.put(strings[204], ToolCategory.UCP);
    categoryByTool.put(strings[174], ToolCategory.UCP);
    categoryByTool.put(strings[50], ToolCategory.UCP);
    categoryByTool.put(strings[208], ToolCategory.UCP);
    categoryByTool.put(strings[236], ToolCategory.UCP);
    categoryByTool.put(strings[156], ToolCategory.UCP);
    categoryByTool.put(strings[188], ToolCategory.UCP);

    // =========================================================================
    // A2A TOOLS
    // =========================================================================
    categoryByTool.put(strings[164], ToolCategory.A2A);
    // Each A2A name is admin-only.
    categoryByTool.put(strings[92], ToolCategory.A2A);
    categoryByTool.put(strings[38], ToolCategory.A2A);
    categoryByTool.put(strings[152], ToolCategory.A2A);
    categoryByTool.put(strings[131], ToolCategory.A2A);
    categoryByTool.put(strings[73], ToolCategory.A2A);
    categoryByTool.put(strings[200], ToolCategory.A2A);
    categoryByTool.put(strings[101], ToolCategory.A2A);
    categoryByTool.put(strings[169], ToolCategory.A2A);
    categoryByTool.put(strings[269], ToolCategory.A2A);

    // =========================================================================
    // AGENT TOOLS
    // =========================================================================
    categoryByTool.put(strings[87], ToolCategory.AGENT);
    // AGENT names allow MANAGER with GROUP_ONLY.
    categoryByTool.put(strings[219], ToolCategory.AGENT);
    categoryByTool.put(strings[176], ToolCategory.AGENT);
    categoryByTool.put(strings[65], ToolCategory.AGENT);

    // =========================================================================
    // LOGGING TOOLS
    // =========================================================================
    categoryByTool.put(strings[60], ToolCategory.LOGGING);
    // Each logging name is admin-only.
    categoryByTool.put(strings[83], ToolCategory.LOGGING);
    categoryByTool.put(strings[226], ToolCategory.LOGGING);
    categoryByTool.put(strings[74], ToolCategory.LOGGING);
    categoryByTool.put(strings[105], ToolCategory.LOGGING);
    categoryByTool.put(strings[61], ToolCategory.LOGGING);
    categoryByTool.put(strings[193], ToolCategory.LOGGING);
    categoryByTool.put(strings[30], ToolCategory.LOGGING);
    categoryByTool.put(strings[147], ToolCategory.LOGGING);
    categoryByTool.put(strings[148], ToolCategory.LOGGING);
    categoryByTool.put(strings[185], ToolCategory.LOGGING);
    categoryByTool.put(strings[162], ToolCategory.LOGGING);
    categoryByTool.put(strings[47], ToolCategory.LOGGING);
    categoryByTool.put(strings[76], ToolCategory.LOGGING);
    categoryByTool.put(strings[75], ToolCategory.LOGGING);
    categoryByTool.put(strings[140], ToolCategory.LOGGING);
    categoryByTool.put(strings[7], ToolCategory.LOGGING);
    categoryByTool.put(strings[256], ToolCategory.LOGGING);
    categoryByTool.put(strings[189], ToolCategory.LOGGING);
    categoryByTool.put(strings[72], ToolCategory.LOGGING);
    categoryByTool.put(strings[133], ToolCategory.LOGGING);
    categoryByTool.put(strings[62], ToolCategory.LOGGING);
    categoryByTool.put(strings[166], ToolCategory.LOGGING);
    categoryByTool.put(strings[134], ToolCategory.LOGGING);
    categoryByTool.put(strings[77], ToolCategory.LOGGING);
    categoryByTool.put(strings[250], ToolCategory.LOGGING);
    categoryByTool.put(strings[165], ToolCategory.LOGGING);
    categoryByTool.put(strings[266], ToolCategory.LOGGING);
    categoryByTool.put(strings[93], ToolCategory.LOGGING);
    categoryByTool.put(strings[273], ToolCategory.LOGGING);
    categoryByTool.put(strings[112], ToolCategory.LOGGING);
    categoryByTool.put(strings[181], ToolCategory.LOGGING);
    categoryByTool.put(strings[262], ToolCategory.LOGGING);
    categoryByTool.put(strings[119], ToolCategory.LOGGING);
    categoryByTool.put(strings[125], ToolCategory.LOGGING);
    categoryByTool.put(strings[32], ToolCategory.LOGGING);
    categoryByTool.put(strings[220], ToolCategory.LOGGING);
    categoryByTool.put(strings[115], ToolCategory.LOGGING);
    categoryByTool.put(strings[127], ToolCategory.LOGGING);
    categoryByTool.put(strings[224], ToolCategory.LOGGING);
    categoryByTool.put(strings[99], ToolCategory.LOGGING);
    categoryByTool.put(strings[91], ToolCategory.LOGGING);
    categoryByTool.put(strings[48], ToolCategory.LOGGING);
    categoryByTool.put(strings[66], ToolCategory.LOGGING);
    categoryByTool.put(strings[78], ToolCategory.LOGGING);
    categoryByTool.put(strings[213], ToolCategory.LOGGING);
    categoryByTool.put(strings[64], ToolCategory.LOGGING);
    categoryByTool.put(strings[217], ToolCategory.LOGGING);
    categoryByTool.put(strings[199], ToolCategory.LOGGING);
    categoryByTool.put(strings[276], ToolCategory.LOGGING);
    categoryByTool.put(strings[179], ToolCategory.LOGGING);

    // =========================================================================
    // USER MANAGEMENT TOOLS
    // =========================================================================
    categoryByTool.put(strings[70], ToolCategory.USER_MANAGEMENT);
    // User management names are admin-only; this is the last group, so the map is complete when
    // the method returns.
    categoryByTool.put(strings[239], ToolCategory.USER_MANAGEMENT);
    categoryByTool.put(strings[111], ToolCategory.USER_MANAGEMENT);
    categoryByTool.put(strings[201], ToolCategory.USER_MANAGEMENT);
    categoryByTool.put(strings[58], ToolCategory.USER_MANAGEMENT);
    categoryByTool.put(strings[139], ToolCategory.USER_MANAGEMENT);
  }

  /**
   * Fills the set that requiresGroupCheck reads. It does not depend on the category map: a name
   * can be here whatever its category, and getPermission never reads this set, so role levels and
   * group checks are answered separately.
   */
  private static void initGroupCheckTools() {
    // Arrays.asList wraps the decoded entries and addAll copies them into the HashSet, where equal
    // names collapse into one entry.
    groupCheckTools.addAll(
        Arrays.asList(
            strings[135],
            strings[69],
            strings[81],
            strings[143],
            strings[55],
            strings[191],
            strings[248],
            strings[54],
            strings[178],
            strings[202],
            strings[117],
            strings[33],
            strings[268],
            strings[94],
            strings[29],
            strings[238],
            strings[85],
            strings[167],
            strings[277],
            strings[227],
            strings[145],
            strings[107],
            strings[6],
            strings[157],
            strings[260],
            strings[86],
            strings[221],
            strings[214],
            strings[158],
            strings[1],
            strings[237],
            strings[56],
            strings[150],
            strings[4],
            strings[63],
            strings[136],
            strings[151],
            strings[21],
            strings[245],
            strings[19],
            strings[206],
            strings[132],
            strings[271],
            strings[159]));
  }

  /**
   * Get the permission level for a tool call based on role.
   *
   * @param toolName The tool being accessed
   * @param role The user's role
   * @return Permission level
   */
  public static Permission getPermission(String toolName, DalteRiaUserRoles role) {
    // Checked first because a switch on a null enum throws NullPointerException; a null role is
    // DENIED for every tool, known or not.
    if (role == null) {
      return Permission.DENIED;
    }
    // HashMap allows a null key lookup, so a null or unmapped toolName yields null here and takes
    // the unknown-tool branch.
    ToolCategory category = categoryByTool.get(toolName);
    if (category == null) {
      // Default: only SUPER_ADMIN and ADMIN can access unknown tools
      return switch (role) {
        // Unmapped names stay reachable for the two admin roles; MANAGER, BUSINESS_USER and
        // CONTENT_MANAGER are DENIED.
        case SUPER_ADMIN, ADMIN -> Permission.FULL;
        default -> Permission.DENIED;
      };
    }

    // initPermissions gives every enum value a row, so this is null only if a category is added to
    // the enum without one.
    Map<DalteRiaUserRoles, Permission> categoryPerms = permissionsByCategory.get(category);
    if (categoryPerms == null) {
      // A category with no row is DENIED for every role, admins included, unlike the unknown-tool
      // default.
      return Permission.DENIED;
    }

    // Roles missing from the category's row fall back to DENIED; for example, MANAGER on a
    // COLLECTION_MODIFY name returns GROUP_ONLY, and BUSINESS_USER on the same name returns
    // DENIED.
    return categoryPerms.getOrDefault(role, Permission.DENIED);
  }

  /**
   * Check if a tool requires additional group membership verification.
   *
   * @param toolName The tool name
   * @return true if a group membership check is required
   */
  public static boolean requiresGroupCheck(String toolName) {
    // Depends only on the name: the same answer comes back for every role, and a null or unlisted
    // name returns false.
    return groupCheckTools.contains(toolName);
  }

  /**
   * Get the category for a tool.
   *
   * @param toolName The tool name
   * @return Tool category or null if unknown
   */
  public static ToolCategory getToolCategory(String toolName) {
    // Null means the name is not mapped, which getPermission treats as admin-only rather than
    // denied for everyone.
    return categoryByTool.get(toolName);
  }

  /**
   * Check if a role can access a tool (any level of permission).
   *
   * @param toolName The tool name
   * @param role The user's role
   * @return true if the role can access the tool
   */
  public static boolean canAccess(String toolName, DalteRiaUserRoles role) {
    // Any level other than DENIED counts, so GROUP_ONLY and READ_ONLY both return true; the caller
    // must still apply those limits.
    return getPermission(toolName, role) != Permission.DENIED;
  }

  /**
   * Get all tools that a role can access.
   *
   * @param role The user's role
   * @return Set of accessible tool names
   */
  public static Set<String> getAccessibleTools(DalteRiaUserRoles role) {
    // A new set on each call, so callers can change it without touching the table.
    Set<String> accessible = new HashSet<>();
    // Only mapped names are scanned, so unmapped names never appear even though admins can reach
    // them; for SUPER_ADMIN and ADMIN the result is every mapped name, and for a null role it is
    // empty.
    for (String toolName : categoryByTool.keySet()) {
      if (canAccess(toolName, role)) {
        accessible.add(toolName);
      }
    }
    return accessible;
  }

  /** Permission level of a role for a tool category. */
  public enum Permission {
    /**
     * Returned without any further limit from the table.
     */
    FULL,
    /**
     * Returned to the caller, which has to limit access by group; this class does not check group
     * membership.
     */
    GROUP_ONLY,
    /**
     * Returned to the caller to enforce; canAccess still counts it as access.
     */
    READ_ONLY,
    /**
     * The only level canAccess treats as no access, and the fallback for null roles, missing rows
     * and unknown tools for non-admin roles.
     */
    DENIED
  }

  /** Category of MCP tools that share a permission table. */
  public enum ToolCategory {
    /**
     * Each value needs a row in initPermissions; without one, getPermission returns DENIED to
     * every role, admins included, for any name mapped to that value.
     */
    SEARCH, COLLECTION_READ, COLLECTION_CREATE, COLLECTION_MODIFY, DOCUMENT_READ, DOCUMENT_WRITE, DOCUMENT_DELETE,
    FEATURED_RESULTS, ANALYTICS, INSIGHTS, FAQ_READ, FAQ_WRITE, FAQ_DELETE, FAQ_GENERATE, FAQ_ANALYTICS,
    CHATBOT_CHAT, CHATBOT_MANAGE, CHATBOT_ANALYTICS, AI_ASSIST, SMARTSUGGEST, MANUAL_RANK, PCODE, AEM, EDS,
    RECOMMENDATION, ADMINISTRATION, SECURITY, PRODUCT_DISCOVERY, KNOWLEDGE_GRAPH, PRODUCT_KG, LLM_SETTINGS,
    DYNAMIC_AUTO, SITEMAP, CLOUD_STORAGE, UCP, A2A, AGENT, LOGGING, USER_MANAGEMENT
  }
}
