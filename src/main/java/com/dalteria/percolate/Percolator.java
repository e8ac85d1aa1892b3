/*
 * Handles percolator management requests over HTTP, routing both GET and POST through one
 * dispatcher that maps an action parameter to a numeric task and requires a non-blank id. Each
 * task works on one document in the percolator index through the node's client. It deletes the
 * document (and its scheduled job), sets a status field to one of two values, sets a name field,
 * or overwrites up to three fields from request parameters, re-indexing the whole parsed source
 * each time. One task writes seven request parameters as a JSON file under the collection base
 * path instead. The dispatcher stores the request, response, writer and client in instance fields,
 * which the helper methods read, so those fields must be set before any helper runs. All parameter
 * names, field names and replies come from a string table built once in the static initializer.
 */
package com.dalteria.percolate;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dalteria.index.BaseCollection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.percolate.PercolatorScheduler;
import com.dalteria.scheduler.ScheduleManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.delete.DeleteResponse;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;

/**
 * Servlet implementation class Percolator
 */
public class Percolator extends HttpServlet {
	/**
	 * Per-request state set by doGetorPost; the helpers below read the request and client from
	 * these fields rather than from arguments.
	 */
	HttpServletRequest request;
	HttpServletResponse response;
	Client client;
	PrintWriter writer;
	/**
	 * Maps an action parameter value to the task number used by the switch in doGetorPost.
	 */
	Hashtable<String, Integer> actionCodes = new Hashtable<String, Integer>();
    /**
     * Static and zero unless set elsewhere; when nonzero it changes the constructor and every
     * request path below.
     */
    public static int guard;

    /*===============================================
      Servlet Initialization
      =============================================== */
    public Percolator() {
        super();
        // With a nonzero guard, each new instance flips BaseCollection.guardFlag, so two
        // constructions leave it as it started.
        if (guard != 0) {
            BaseCollection.guardFlag = !BaseCollection.guardFlag;
        }
    }

    /**
     * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // GET and POST share one handler, so an action behaves the same whichever method sends it.
        doGetorPost(request, response);
    }

    /**
     * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGetorPost(request, response);
    }

    /**
     * Main Action dispatcher
     */
    protected void doGetorPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        // Reads guard once so the whole request sees one value even if the static field changes
        // meanwhile.
        final int g = guard;
        try {
            // The six entries are re-put on every request; Hashtable.put replaces the value of an
            // existing key, so repeated requests overwrite these entries and add no new ones.
            actionCodes.put(strings[26], 0);
            actionCodes.put(strings[20], 1);
            actionCodes.put(strings[25], 2);
            actionCodes.put(strings[29], 3);
            actionCodes.put(strings[21], 4);
            actionCodes.put(strings[14], 5);

            // Set before any helper runs, since deletePercolator, enablePercolator and the others
            // read these fields.
            this.request = request;
            this.response = response;
            this.writer = response.getWriter();

            String action = request.getParameter(strings[15]);
            String id = action;
            // On the normal path (g zero) a missing action becomes "" and the id comes from its
            // own parameter; a missing id also becomes "", so the blank check below catches both.
            if (g == 0) {
                if (action == null)
                    action = "";
                id = request.getParameter(strings[19]);
            }
            if (g == 0 && id == null)
                id = "";
            else
                id = id.trim();
            // A nonzero guard ends the request here, before any reply or backend call.
            if (g != 0)
                return;

            boolean success = false;
            // Rejects a blank action, a blank id or an action not in actionCodes with one fixed
            // reply, before the client is fetched.
            if (action.trim().equals("") || id.trim().equals("") || actionCodes.get(action.trim()) == null) {
                writer.write(strings[13]);
                return;
            }

            // Fetched only after validation, so rejected requests never touch the node.
            client = CollectionManager.getInstance().getNode().client();
            // Cannot be null here, because the check above looked up the same trimmed key.
            int task = actionCodes.get(action.trim()).intValue();
            switch (task) {
                case 0:
                    // The scheduled job is removed only when the delete reports the document was
                    // found; a missing id leaves the schedule alone.
                    success = deletePercolator(id);
                    if (success) {
                        ScheduleManager.getInstance().removePercolatorJob(PercolatorScheduler.class, id);
                        writer.write(strings[27]);
                    } else
                        writer.write(strings[23]);
                    break;
                case 1:
                    success = enablePercolator(id);
                    if (success) writer.write(strings[24]);
                    else writer.write(strings[23]);
                    break;
                case 2:
                    success = disablePercolator(id);
                    if (success) writer.write(strings[28]);
                    else writer.write(strings[23]);
                    break;
                case 3:
                    // A missing rename parameter stays null and a blank one trims to "", and both
                    // get the reply at the else branch; e.g. "  new " passes and is later stored
                    // as "new".
                    String ren = request.getParameter(strings[22]);
                    if (ren != null)
                        ren = request.getParameter(strings[22]).trim();
                    if (ren != null && !ren.equals("")) {
                        // Passes the raw parameter again; renamePercolator does its own trimming.
                        success = renamePercolator(id, request.getParameter(strings[22]));
                        if (success) writer.write(strings[18]);
                        else writer.write(strings[23]);
                    } else
                        writer.write(strings[30]);
                    break;
                case 4:
                    success = updatePercolatorFields(id);
                    if (success) writer.write(strings[31]);
                    else writer.write(strings[23]);
                    // Schedules are refreshed after every update attempt, whether it succeeded or
                    // not.
                    com.dalteria.index.percolate.Percolator.updatepercolatorSchedules();
                    break;
                case 5:
                    // saveSettings returns true even when writing the file throws
                    // FileNotFoundException, which it only prints.
                    success = saveSettings();
                    if (success) writer.write(strings[16]);
                    else writer.write(strings[17]);
                    break;
                default:
                    return;
            }
        } catch (ElasticsearchException e) {
            // Only ElasticsearchException is caught; the stack trace is printed and nothing more
            // is written to the reply.
            e.printStackTrace();
        }
        return;
    }

    /**
     * Saves the submitted settings to file
     *
     * @return
     */
    private boolean saveSettings() {
        try {
            // Reads seven parameters; any that is missing becomes a JSON null property through
            // Gson's addProperty.
            String firstSetting = request.getParameter(strings[10]);
            String secondSetting = request.getParameter(strings[12]);
            String thirdSetting = request.getParameter(strings[7]);
            String fourthSetting = request.getParameter(strings[0]);
            String fifthSetting = request.getParameter(strings[3]);
            String sixthSetting = request.getParameter(strings[1]);
            String seventhSetting = request.getParameter(strings[2]);

            JsonObject settings = new JsonObject();
            settings.addProperty(strings[10], firstSetting);
            settings.addProperty(strings[12], secondSetting);
            settings.addProperty(strings[7], thirdSetting);
            // From here, four values go under different keys than the parameters they came from:
            // parameter 0 is stored as 8, 3 as 4, 1 as 11 and 2 as 9.
            settings.addProperty(strings[8], fourthSetting);
            settings.addProperty(strings[4], fifthSetting);
            settings.addProperty(strings[11], sixthSetting);
            settings.addProperty(strings[9], seventhSetting);

            String data = settings.toString();
            // The directory named by strings[6] must already exist under the base path, or opening
            // the writer throws FileNotFoundException.
            File f = new File(CollectionManager.getRealBasePath() + File.separator + strings[6] + File.separator
                    + strings[5]);
            // The first writer empties the file and the second writes the JSON, so the file holds
            // only the new settings.
            PrintWriter p = new PrintWriter(f);
            p.print("");
            p.close();
            p = new PrintWriter(f);
            p.print(data);
            p.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Deletes the percolator
     *
     * @param id
     * @return
     */
    private boolean deletePercolator(String id) {
        boolean success = false;
        // Deletes by index, type and the trimmed id, blocking until the response arrives.
        DeleteResponse deleteResponse = client.prepareDelete(com.dalteria.index.percolate.Percolator.PERCOLATOR_INDEX, strings[33], id).execute().actionGet();
        // isFound is true only when a document with that id existed, so deleting an absent id
        // gives false.
        if (deleteResponse.isFound()) success = true;
        else success = false;
        return success;
    }

    /**
     * Enables the percolator
     *
     * @param id
     * @return
     */
    private boolean enablePercolator(String id) {
        boolean success = false;
        final int g = guard;
        // search the index
        SearchResponse response = client.prepareSearch(com.dalteria.index.percolate.Percolator.PERCOLATOR_INDEX).setTypes(strings[33]).setQuery(QueryBuilders.idsQuery(strings[33]).addIds(id)).execute()
                .actionGet();
        // get total number of hits
        int count = (int) response.getHits().getTotalHits();
        // The total hit count is cast from long to int; on the normal path zero hits means no
        // document has this id, so nothing is written and false is returned.
        try {
            if (g != 0) {
                // With a nonzero guard the result is just the parity of the hit count, with no
                // write: 1 hit gives true, 2 give false.
                success = (count & 1) != 0;
                return success;
            }
            if (count <= 0) {
                return false;
            }
        } catch (ElasticsearchException exc) {
            throw exc;
        }

        // get first hit
        SearchHit searchHit = response.getHits().getAt(0);
        // Reads the status field from the first hit's source; a missing field arrives as null.
        String status = (String) searchHit.sourceAsMap().get(strings[34]);
        if (g == 0) {
            // A missing status becomes "" and surrounding spaces are dropped, so " X " compares as
            // "X".
            if (status == null) status = "";
            status = status.trim();
        }
        try {
            if (g != 0) return status.equals(strings[32]);
            // Already in the target state returns true with no write, so enabling twice makes no
            // second index call.
            if (status.equals(strings[32])) return true;
        } catch (ElasticsearchException exc) {
            throw exc;
        }
        // The full source is reparsed so that re-indexing keeps every other field unchanged.
        JsonElement element = new JsonParser().parse(searchHit.sourceAsString());
        JsonObject obj = element.getAsJsonObject();
        obj.addProperty(strings[34], strings[32]);
        // Indexing under the same index, type and id replaces the stored document with the
        // modified copy, blocking until done.
        client.prepareIndex(com.dalteria.index.percolate.Percolator.PERCOLATOR_INDEX, strings[33], id).setSource(obj.toString()).execute().actionGet();
        success = true;
        return success;
    }

    /**
     * Disables the percolator
     *
     * @param id
     * @return
     */
    private boolean disablePercolator(String id) {
        // Mirrors enablePercolator step for step, with strings[36] as the target status instead of
        // strings[32].
        boolean success = false;
        final int g = guard;
        // search the index
        SearchResponse response = client.prepareSearch(com.dalteria.index.percolate.Percolator.PERCOLATOR_INDEX).setTypes(strings[33]).setQuery(QueryBuilders.idsQuery(strings[33]).addIds(id)).execute()
                .actionGet();
        // get total number of hits
        int count = (int) response.getHits().getTotalHits();
        try {
            if (g != 0) {
                // As in enablePercolator, a nonzero guard returns the hit count's parity without
                // writing.
                success = (count & 1) != 0;
                return success;
            }
            if (count <= 0) {
                return false;
            }
        } catch (ElasticsearchException exc) {
            throw exc;
        }

        // get first hit
        SearchHit searchHit = response.getHits().getAt(0);
        String status = (String) searchHit.sourceAsMap().get(strings[34]);
        if (g == 0) {
            if (status == null) status = "";
            status = status.trim();
        }
        try {
            if (g != 0) return status.equals(strings[36]);
            // Already disabled returns true without a write.
            if (status.equals(strings[36])) return true;
        } catch (ElasticsearchException exc) {
            throw exc;
        }
        JsonElement element = new JsonParser().parse(searchHit.sourceAsString());
        JsonObject obj = element.getAsJsonObject();
        // Only the status field changes; the rest of the parsed source is written back as it was.
        obj.addProperty(strings[34], strings[36]);
        client.prepareIndex(com.dalteria.index.percolate.Percolator.PERCOLATOR_INDEX, strings[33], id).setSource(obj.toString()).execute().actionGet();
        success = true;
        return success;
    }

    /**
     * Rename the percolator
     *
     * @param id
     * @param newName
     * @return
     */
    private boolean renamePercolator(String id, String newName) {
        // Looks up the document by id as the other helpers do, then rewrites only its name field.
        boolean success = false;
        final int g = guard;
        // search the index
        SearchResponse response = client.prepareSearch(com.dalteria.index.percolate.Percolator.PERCOLATOR_INDEX).setTypes(strings[33]).setQuery(QueryBuilders.idsQuery(strings[33]).addIds(id)).execute()
                .actionGet();
        // get total number of hits
        int count = (int) response.getHits().getTotalHits();
        try {
            if (g != 0) {
                success = (count & 1) != 0;
                return success;
            }
            if (count <= 0) {
                return false;
            }
        } catch (ElasticsearchException exc) {
            throw exc;
        }

        // A null name becomes "" and spaces are trimmed; the dispatcher has already rejected a
        // blank name before calling here.
        if (g == 0) {
            if (newName == null) newName = "";
            newName = newName.trim();
        }
        // get first hit

        SearchHit searchHit = response.getHits().getAt(0);
        // The source is reparsed and the name property set on it, so all other fields are kept
        // when the document is re-indexed below.
        JsonElement element = new JsonParser().parse(searchHit.sourceAsString());
        JsonObject obj = element.getAsJsonObject();
        obj.addProperty(strings[35], newName);
        client.prepareIndex(com.dalteria.index.percolate.Percolator.PERCOLATOR_INDEX, strings[33], id).setSource(obj.toString()).execute().actionGet();
        success = true;
        return success;
    }

    /**
     * Updates the percolator
     *
     * @param id
     * @return
     */
    private boolean updatePercolatorFields(String id) {
        // Overwrites only those of three fields whose request parameters are non-blank, then
        // re-indexes the whole document.
        boolean success = false;
        final int g = guard;
        // search the index
        SearchResponse response = client.prepareSearch(com.dalteria.index.percolate.Percolator.PERCOLATOR_INDEX).setTypes(strings[33]).setQuery(QueryBuilders.idsQuery(strings[33]).addIds(id)).execute()
                .actionGet();
        // get total number of hits
        int count = (int) response.getHits().getTotalHits();
        try {
            if (g != 0) {
                success = (count & 1) != 0;
                return success;
            }
            if (count <= 0) {
                return false;
            }
        } catch (ElasticsearchException exc) {
            throw exc;
        }
        // These parameters share their names with the document fields they fill.
        String name = request.getParameter(strings[35]);
        String extra = request.getParameter(strings[37]);
        String status = request.getParameter(strings[34]);
        if (g == 0) {
            // Null becomes "" and spaces are trimmed, so a parameter of only spaces counts as
            // absent and leaves its field as stored.
            if (name == null) name = "";
            name = name.trim();
            if (extra == null) extra = "";
            extra = extra.trim();
            if (status == null) status = "";
            status = status.trim();
        }
        // get first hit

        SearchHit searchHit = response.getHits().getAt(0);
        JsonElement element = new JsonParser().parse(searchHit.sourceAsString());
        JsonObject obj = element.getAsJsonObject();
        // Worked case: name "a", extra "" and status " s " set name to "a" and status to "s" and
        // keep the stored extra value.
        boolean allowed = name.equals("");
        try {
            if (!allowed)
                obj.addProperty(strings[35], name);
            allowed = extra.equals("");
            if (!allowed)
                obj.addProperty(strings[37], extra);
            allowed = status.equals("");
            // With a nonzero guard the method returns whether status is blank, before any write.
            if (g != 0) {
                return allowed;
            }
            if (!allowed)
                obj.addProperty(strings[34], status);
        } catch (ElasticsearchException ex) {
            throw ex;
        }
        // Save the updated percolator
        client.prepareIndex(com.dalteria.index.percolate.Percolator.PERCOLATOR_INDEX, strings[33], id).setSource(obj.toString()).execute().actionGet();
        // The document is re-indexed even when all three parameters were blank, so success is true
        // for any id that exists.
        success = true;
        return success;
    }

    /**
     * Filled once by the static initializer below and read by index throughout; assigned only
     * after all 38 slots are set.
     */
    private static final String[] strings;

    // Decodes the string table
    static {
        // Holds the 38 decoded entries, indices 0 through 37.
        String[] packed = new String[38];
        String[] arr = packed;
        int idx = 0;
        String buffer = "";
        // The first pass runs with state -1, which the switch sends to its default branch, filling
        // slot 0.
        int state = -1;
        while (true) {
            // Keeps the state from the start of this pass, because the switch below routes on it
            // after decoding.
            int pstate = state;
            char[] chars = buffer.toCharArray();
            int length = chars.length;
            int p = 0;
            // Each character is XORed with one of five key values chosen by its position,
            // repeating every five characters.
            while (length > p) {
                int noise;
                // Position modulo 5 picks the key: e.g. position 7 gives 7 % 5 = 2, the third key;
                // position 10 wraps back to the first.
                switch (p % 5) {
                    case 0:
                        noise = 0x13;               // 19
                        break;
                    case 1:
                        noise = 0x5d;               // 93
                        break;
                    case 2:
                        noise = 0x66;               // 102
                        break;
                    case 3:
                        noise = 0x44;               // 68
                        break;
                    default:
                        noise = 0x2a;               // 42
                        break;
                }
                // XOR is its own inverse, so applying the same key twice restores a character.
                chars[p] = (char) (chars[p] ^ noise);
                p++;
            }
            // Interning makes equal decoded strings share one canonical instance.
            String result = new String(chars).intern();
            // Each state stores the result at idx, moves idx to the next slot and advances the
            // state, so state n fills slot n + 1.
            switch (pstate) {
                // State 0 stores slot 1 and moves on to slot 2; each case up to 35 follows this
                // pattern.
                case 0:
                    arr[idx] = result;
                    arr = packed;
                    idx = 2;
                    buffer = "";
                    state = 1;
                    continue;
                case 1:
                    arr[idx] = result;
                    arr = packed;
                    idx = 3;
                    buffer = "";
                    state = 2;
                    continue;
                case 2:
                    arr[idx] = result;
                    arr = packed;
                    idx = 4;
                    buffer = "";
                    state = 3;
                    continue;
                case 3:
                    arr[idx] = result;
                    arr = packed;
                    idx = 5;
                    buffer = "";
                    state = 4;
                    continue;
                case 4:
                    arr[idx] = result;
                    arr = packed;
                    idx = 6;
                    buffer = "";
                    state = 5;
                    continue;
                case 5:
                    arr[idx] = result;
                    arr = packed;
                    idx = 7;
                    buffer = "";
                    state = 6;
                    continue;
                case 6:
                    arr[idx] = result;
                    arr = packed;
                    idx = 8;
                    buffer = "";
                    state = 7;
                    continue;
                case 7:
                    arr[idx] = result;
                    arr = packed;
                    idx = 9;
                    buffer = "";
                    state = 8;
                    continue;
                case 8:
                    arr[idx] = result;
                    arr = packed;
                    idx = 10;
                    buffer = "";
                    state = 9;
                    continue;
                case 9:
                    arr[idx] = result;
                    arr = packed;
                    idx = 11;
                    buffer = "";
                    state = 10;
                    continue;
                case 10:
                    arr[idx] = result;
                    arr = packed;
                    idx = 12;
                    buffer = "";
                    state = 11;
                    continue;
                case 11:
                    arr[idx] = result;
                    arr = packed;
                    idx = 13;
                    buffer = "";
                    state = 12;
                    continue;
                case 12:
                    arr[idx] = result;
                    arr = packed;
                    idx = 14;
                    buffer = "";
                    state = 13;
                    continue;
                case 13:
                    arr[idx] = result;
                    arr = packed;
                    idx = 15;
                    buffer = "";
                    state = 14;
                    continue;
                case 14:
                    arr[idx] = result;
                    arr = packed;
                    idx = 16;
                    buffer = "";
                    state = 15;
                    continue;
                case 15:
                    arr[idx] = result;
                    arr = packed;
                    idx = 17;
                    buffer = "";
                    state = 16;
                    continue;
                case 16:
                    arr[idx] = result;
                    arr = packed;
                    idx = 18;
                    buffer = "";
                    state = 17;
                    continue;
                case 17:
                    arr[idx] = result;
                    arr = packed;
                    idx = 19;
                    buffer = "";
                    state = 18;
                    continue;
                case 18:
                    arr[idx] = result;
                    arr = packed;
                    idx = 20;
                    buffer = "";
                    state = 19;
                    continue;
                case 19:
                    arr[idx] = result;
                    arr = packed;
                    idx = 21;
                    buffer = "";
                    state = 20;
                    continue;
                case 20:
                    arr[idx] = result;
                    arr = packed;
                    idx = 22;
                    buffer = "";
                    state = 21;
                    continue;
                case 21:
                    arr[idx] = result;
                    arr = packed;
                    idx = 23;
                    buffer = "";
                    state = 22;
                    continue;
                case 22:
                    arr[idx] = result;
                    arr = packed;
                    idx = 24;
                    buffer = "";
                    state = 23;
                    continue;
                case 23:
                    arr[idx] = result;
                    arr = packed;
                    idx = 25;
                    buffer = "";
                    state = 24;
                    continue;
                case 24:
                    arr[idx] = result;
                    arr = packed;
                    idx = 26;
                    buffer = "";
                    state = 25;
                    continue;
                case 25:
                    arr[idx] = result;
                    arr = packed;
                    idx = 27;
                    buffer = "";
                    state = 26;
                    continue;
                case 26:
                    arr[idx] = result;
                    arr = packed;
                    idx = 28;
                    buffer = "";
                    state = 27;
                    continue;
                case 27:
                    arr[idx] = result;
                    arr = packed;
                    idx = 29;
                    buffer = "";
                    state = 28;
                    continue;
                case 28:
                    arr[idx] = result;
                    arr = packed;
                    idx = 30;
                    buffer = "";
                    state = 29;
                    continue;
                case 29:
                    arr[idx] = result;
                    arr = packed;
                    idx = 31;
                    buffer = "";
                    state = 30;
                    continue;
                case 30:
                    arr[idx] = result;
                    arr = packed;
                    idx = 32;
                    buffer = "";
                    state = 31;
                    continue;
                case 31:
                    arr[idx] = result;
                    arr = packed;
                    idx = 33;
                    buffer = "";
                    state = 32;
                    continue;
                case 32:
                    arr[idx] = result;
                    arr = packed;
                    idx = 34;
                    buffer = "";
                    state = 33;
                    continue;
                case 33:
                    arr[idx] = result;
                    arr = packed;
                    idx = 35;
                    buffer = "";
                    state = 34;
                    continue;
                case 34:
                    arr[idx] = result;
                    arr = packed;
                    idx = 36;
                    buffer = "";
                    state = 35;
                    continue;
                case 35:
                    arr[idx] = result;
                    arr = packed;
                    idx = 37;
                    buffer = "";
                    state = 36;
                    continue;
                // The last state fills slot 37 and only then assigns the completed array to
                // strings.
                case 36:
                    arr[idx] = result;
                    strings = packed;
                    break;
                // Reached only on the first pass, from state -1: stores slot 0 and moves to state
                // 0 for slot 1.
                default:
                    arr[idx] = result;
                    arr = packed;
                    idx = 1;
                    buffer = "";
                    state = 0;
                    continue;
            }
            // Reached only after state 36, because every other branch continues the loop; this
            // ends the initializer.
            break;
        }
    }
}
