/*
 * Serves read-only JSON GET endpoints over the knowledge graph. Each handler passes a flag gate
 * and isKnowledgeGraphEnabled, then asks the GraphQueryService or ContextAwareRAG singleton for
 * data and turns the records into maps through entityToMap, tripleToMap or chunkToMap. Response
 * keys and messages are read from the static strings table, which the static initializer fills
 * once; that initializer also sets the flag to 59 and creates the logger. A handler failure
 * becomes a 500 through errorResponse, a blank required text parameter gives a 400, and a closed
 * gate gives a 503 through serviceUnavailable.
 */
package com.dalteria.kg.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.kg.integration.KnowledgeGraphConfig;
import com.dalteria.kg.model.ChunkContext;
import com.dalteria.kg.model.Entity;
import com.dalteria.kg.model.Triple;
import com.dalteria.kg.query.ContextAwareRAG;
import com.dalteria.kg.query.GraphQueryService;
import com.dalteria.kg.query.GraphQueryService.GraphTraversalResult;
import com.dalteria.kg.query.GraphQueryService.GraphVisualization;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Main REST API for knowledge graph access.
 * Provides the primary interface for graph queries.
 *
 * Endpoints (relative to v1/api/kg):
 * GET /status - Knowledge graph status
 * GET /stats/{collectionId} - Graph statistics
 * GET /entities/search - Search entities
 * GET /entities/{entityId} - Get entity by ID
 * GET /entities/{entityId}/triples - Get triples for entity
 * GET /entities/{entityId}/related - Get related entities
 * GET /traverse - Traverse graph
 * GET /visualize - Graph visualization
 * GET /topics/{collectionId} - Topics in collection
 * GET /predicates/{collectionId} - Predicates in collection
 * GET /chunks/by-topic - Find chunks by topic
 * GET /facts - Get query-relevant facts
 */
@Path("v1/api/kg")
public class KnowledgeGraphService {

	/**
	 * Named from table entry 17. getStatus and errorResponse log through it at info level.
	 */
	private final static SBLogger logger;
	private static final ObjectMapper objectMapper;

	// Decodes the string table used for response keys and messages.
	static {
		// Holds 93 entries, which the handlers read by index from 0 to 92. A longer decode would
		// overflow the array.
		String[] table = new String[93];
		int idx = 0;
		String encoded = "";
		int lim = encoded.length();
		// halfLen is the length of the first segment. s starts at -1 because the loop increments
		// it before the first substring is taken.
		int halfLen = 5;
		int s = -1;
		// Sets flag to 59 before any request can arrive. From then on getFlag() returns 59 and
		// getFlagCode() returns 0, so both styles of gate used by the handlers pass.
		setFlag(59);
		int mask = 72;
		boolean secondPart = false;
		while (true) {
			s++;
			// Takes halfLen characters starting at s as one segment of the current part.
			char[] partCharArray = encoded.substring(s, s + halfLen).toCharArray();
			for (int i = 0; i < partCharArray.length; i++) {
				int partMask;
				switch (i % 7) {
					case 0: partMask = 119; break;
					case 1: partMask = 36; break;
					case 2: partMask = 69; break;
					case 3: partMask = 69; break;
					case 4: partMask = 23; break;
					case 5: partMask = 127; break;
					default: partMask = 39; break;
				}
				// XORs each character with mask combined with a position key that cycles every
				// seven characters. The same input character therefore comes out differently by
				// its position and by which part it belongs to.
				partCharArray[i] = (char) (partCharArray[i] ^ (mask ^ partMask));
			}
			table[idx++] = new String(partCharArray).intern();
			// After the segment, s points at a character whose code gives the next segment's
			// length. The s++ at the top of the loop then steps past that length character.
			s += halfLen;
			if (s < lim) {
				halfLen = encoded.charAt(s);
				continue;
			}
			// Both parts use the same segment loop. Once the second part is used up the loop ends,
			// so the table fills in two passes.
			if (secondPart) {
				break;
			}
			// Resets the scan for the second part, with its own first length of 30 and its own
			// mask of 30.
			encoded = "";
			lim = encoded.length();
			halfLen = 30;
			s = -1;
			mask = 30;
			secondPart = true;
		}
		// strings and logger are final and are assigned only here. Every handler depends on this
		// block having finished.
		strings = table;
		logger = LogManager.getLogger(table[17]);
		objectMapper = new ObjectMapper();
	}

	@GET
	@Path("/status")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getStatus(@QueryParam("col") @DefaultValue("0") int collectionId) {
		try {
			Map<String, Object> status = new HashMap<>();

			// True exactly when flag is nonzero. When flag is zero, the endpoint answers 200 with
			// an empty map.
			if (getFlagCode() == 0) {
				status.put(strings[64], KnowledgeGraphConfig.isAvailable());

				if (KnowledgeGraphConfig.isAvailable()) {
					KnowledgeGraphConfig config = KnowledgeGraphConfig.getInstance();
					status.put(strings[79], config.isEnabled());
					status.put(strings[82], config.isAsyncProcessing());
					status.put(strings[76], config.getMinConfidence());
					status.put(strings[55], config.getMaxTriplesPerChunk());

					// If collection ID provided, get collection-specific stats
					if (collectionId > 0) {
						// This inner try keeps a collection lookup failure from spoiling the
						// response. The failure is logged and the global config keys are still
						// returned.
						try {
							CollectionManager cm = CollectionManager.getInstance();
							if (cm.isCollectionExist(collectionId)) {
								Collection col = cm.getCollection(collectionId);
								status.put(strings[85], collectionId);
								status.put(strings[15], col.getName());

								GraphQueryService queryService = GraphQueryService.getInstance();
								// The statistics map is nested under a single key rather than
								// merged into the status map.
								Map<String, Object> stats = queryService.getStatistics(collectionId);
								status.put(strings[90], stats);
							}
						} catch (Exception e) {
							logger.info(strings[69] + e.getMessage());
						}
					}
				}

			}

			return Response.ok(status).build();
		} catch (Exception e) {
			return errorResponse(strings[62], e);
		}
	}

	@GET
	@Path("/stats/{collectionId}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getStatistics(@PathParam("collectionId") int collectionId) {
		// Any closed gate or disabled graph falls through to the 503. The collection id is not
		// validated here.
		if (getFlagCode() == 0) {

			if (isKnowledgeGraphEnabled()) {
				try {

					return Response.ok(GraphQueryService.getInstance().getStatistics(collectionId)).build();

				} catch (Exception e) {
					return errorResponse(strings[34], e);
				}

			}
		}
		return serviceUnavailable();
	}

	// ========== Entity Endpoints ==========

	@GET
	@Path("/entities/search")
	@Produces(MediaType.APPLICATION_JSON)
	public Response searchEntities(@QueryParam("query") String query, @QueryParam("col") int collectionId,
			@DefaultValue("10") @QueryParam("limit") int limit) {
		if (getFlagCode() == 0) {
			if (isKnowledgeGraphEnabled()) {
				// Repeats the flag check. The result differs from the outer check only if setFlag
				// runs in between.
				if (getFlagCode() == 0) {
					// A null or whitespace-only query gets a 400 and never reaches the service. A
					// query that passes is sent untrimmed.
					if (query != null && !query.trim().isEmpty()) {
						try {
							GraphQueryService queryService = GraphQueryService.getInstance();
							List<Entity> entities = queryService.searchEntities(query, collectionId, limit);

							List<Map<String, Object>> results = new ArrayList<>();
							for (Entity entity : entities) {
								if (getFlagCode() == 0)
									results.add(entityToMap(entity));
							}

							// The count is the number of mapped results, not the size of the
							// service list, and the two differ only if the flag changes during the
							// loop.
							return Response.ok(Map.of(strings[73], query, strings[9], results.size(), strings[32], results)).build();

						} catch (Exception e) {
							return errorResponse(strings[45], e);
						}
					} else {
						return Response.status(Response.Status.BAD_REQUEST)
								.entity(Map.of(strings[8], strings[12])).build();
					}

				}
			}
		}
		return serviceUnavailable();
	}

	@GET
	@Path("/entities/{entityId}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getEntity(@PathParam("entityId") String entityId) {
		// getFlag() != 0 is the same condition as getFlagCode() == 0, since getFlagCode maps any
		// nonzero flag to 0.
		if (getFlag() != 0) {
			if (isKnowledgeGraphEnabled()) {

				try {
					GraphQueryService.getInstance();
					// Returns the requested id with a fixed message entry from the table. No
					// entity data is read here.
					return Response.ok(Map.of(strings[71], entityId, strings[8], strings[49])).build();

				} catch (Exception e) {
					return errorResponse(strings[54], e);
				}

			}
		}
		return serviceUnavailable();
	}

	@GET
	@Path("/entities/{entityId}/triples")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getTriplesForEntity(@PathParam("entityId") String entityId,
			@QueryParam("col") int collectionId,
			@DefaultValue("50") @QueryParam("limit") int limit) {
		if (getFlag() != 0) {
			if (isKnowledgeGraphEnabled()) {
				if (getFlag() != 0) {
					try {
						GraphQueryService queryService = GraphQueryService.getInstance();
						// limit defaults to 50 and is passed unchanged, with no range check in
						// this class.
						List<Triple> triples = queryService.getTriplesForEntity(entityId, collectionId, limit);

						List<Map<String, Object>> results = new ArrayList<>();
						for (Triple triple : triples) {
							if (getFlag() != 0)
								results.add(tripleToMap(triple));
						}

						return Response.ok(Map.of(strings[61], entityId, strings[9], results.size(), strings[60], results))
								.build();

					} catch (Exception e) {
						return errorResponse(strings[58], e);
					}

				}
			}
		}
		return serviceUnavailable();
	}

	// ========== Graph Traversal Endpoints ==========

	@GET
	@Path("/traverse")
	@Produces(MediaType.APPLICATION_JSON)
	public Response traverse(@QueryParam("entityId") String entityId,
			@QueryParam("col") int collectionId,
			@DefaultValue("2") @QueryParam("depth") int depth,
			@DefaultValue("10") @QueryParam("limit") int limit) {
		if (getFlag() != 0) {
			if (isKnowledgeGraphEnabled()) {
				if (getFlag() != 0) {
					if (entityId != null && !entityId.trim().isEmpty()) {
						try {
							GraphQueryService queryService = GraphQueryService.getInstance();
							// depth and limit go to the service unchanged, for example the
							// defaults of 2 and 10.
							GraphTraversalResult result = queryService.traverse(entityId, collectionId, depth, limit);
							List<Map<String, Object>> entities = new ArrayList<>();
							for (Entity e : result.entities()) {
								if (getFlag() != 0)
									entities.add(entityToMap(e));
							}
							List<Map<String, Object>> triples = new ArrayList<>();
							for (Triple t : result.triples()) {
								if (getFlag() != 0)
									triples.add(tripleToMap(t));
							}

							// Map.of rejects null values, which is one reason entityId is checked
							// above. depth is echoed back as requested.
							return Response.ok(Map.of(strings[3], entityId, strings[38], depth, strings[46],
									entities.size(), strings[81], triples.size(), strings[74], entities, strings[7], triples))
									.build();

						} catch (Exception e) {
							return errorResponse(strings[22], e);
						}
					} else {
						return Response.status(Response.Status.BAD_REQUEST)
								.entity(Map.of(strings[8], strings[31])).build();
					}

				}
			}
		}
		return serviceUnavailable();
	}

	@GET
	@Path("/entities/{entityId}/related")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getRelatedEntities(@PathParam("entityId") String entityId,
			@QueryParam("col") int collectionId,
			@QueryParam("predicate") String predicate,
			@DefaultValue("20") @QueryParam("limit") int limit) {
		if (getFlag() != 0) {
			if (isKnowledgeGraphEnabled()) {
				GraphQueryService queryService = null;
				try {
					queryService = GraphQueryService.getInstance();
					List<Entity> entities = queryService.findRelatedEntities(entityId, predicate, collectionId, limit);
					List<Map<String, Object>> results = new ArrayList<>();
					for (Entity entity : entities) {
						if (getFlag() != 0)
							results.add(entityToMap(entity));
					}

					// Map.of throws on a null value, so a missing predicate is replaced by a fixed
					// table entry in the response. The service itself still received null.
					return Response.ok(Map.of(strings[61], entityId, strings[36], predicate != null ? predicate : strings[70], strings[9], results.size(), strings[5], results))
							.build();

				} catch (Exception e) {
					return errorResponse(strings[66], e);
				}

			}
		}
		return serviceUnavailable();
	}

	// ========== Visualization Endpoint ==========

	@GET
	@Path("/visualize")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getVisualization(@QueryParam("entityId") String entityId,
			@QueryParam("col") int collectionId,
			@DefaultValue("50") @QueryParam("maxNodes") int maxNodes) {
		if (getFlagCode() == 0) {
			if (isKnowledgeGraphEnabled()) {
				try {
					GraphQueryService queryService = GraphQueryService.getInstance();
					// entityId is not checked here and may be null when it is passed to the
					// service.
					GraphVisualization viz = queryService.getVisualization(entityId, collectionId, maxNodes);

					List<Map<String, Object>> nodes = new ArrayList<>();
					// Each node becomes an immutable four-key map. A null field makes Map.of
					// throw, and the catch below turns that into a 500.
					for (var node : viz.nodes()) {
						if (getFlagCode() == 0)
							nodes.add(Map.of(
									strings[23], node.id(),
									strings[59], node.label(),
									strings[67], node.type(),
									strings[47], node.size()));
					}

					List<Map<String, Object>> edges = new ArrayList<>();
					// Edges get five keys: id, source, target, label and weight.
					for (var edge : viz.edges()) {
						if (getFlagCode() == 0)
							edges.add(Map.of(
									strings[53], edge.id(),
									strings[16], edge.source(),
									strings[27], edge.target(),
									strings[51], edge.label(),
									strings[77], edge.weight()));
					}

					return Response.ok(Map.of(strings[10], nodes, strings[65], edges)).build();

				} catch (Exception e) {
					return errorResponse(strings[42], e);
				}
			}
		}
		return serviceUnavailable();
	}

	// ========== Topic/Predicate Endpoints ==========

	@GET
	@Path("/topics/{collectionId}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getTopics(@PathParam("collectionId") int collectionId) {
		if (getFlag() != 0) {
			if (isKnowledgeGraphEnabled()) {
				if (getFlag() != 0) {
					try {
						GraphQueryService queryService = GraphQueryService.getInstance();
						// The topic list is returned as given, with its size as the count.
						List<String> topics = queryService.getTopics(collectionId);

						return Response.ok(Map.of(strings[85], collectionId, strings[9], topics.size(), strings[48], topics))
								.build();

					} catch (Exception e) {
						return errorResponse(strings[28], e);
					}

				}
			}
		}
		return serviceUnavailable();
	}

	@GET
	@Path("/predicates/{collectionId}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getPredicates(@PathParam("collectionId") int collectionId) {
		if (getFlagCode() == 0) {
			if (isKnowledgeGraphEnabled()) {
				try {
					GraphQueryService queryService = GraphQueryService.getInstance();
					// Same shape as the topics response, but predicates are listed for the
					// collection.
					List<String> predicates = queryService.getPredicates(collectionId);

					return Response.ok(Map.of(strings[18], collectionId, strings[9], predicates.size(), strings[40], predicates))
							.build();

				} catch (Exception e) {
					return errorResponse(strings[43], e);
				}
			}
		}
		return serviceUnavailable();
	}

	// ========== Context-Aware RAG Endpoints ==========

	@GET
	@Path("/chunks/by-topic")
	@Produces(MediaType.APPLICATION_JSON)
	public Response findChunksByTopic(@QueryParam("topic") String topic,
			@QueryParam("col") int collectionId,
			@DefaultValue("20") @QueryParam("limit") int limit) {
		if (getFlag() != 0) {
			if (isKnowledgeGraphEnabled()) {
				if (getFlag() != 0) {
					// The same blank-text rule as the query endpoints applies: blank gives a 400
					// and no service call is made.
					if (topic != null && !topic.trim().isEmpty()) {
						try {
							GraphQueryService queryService = GraphQueryService.getInstance();
							List<ChunkContext> chunks = queryService.findChunksByTopic(topic, collectionId, limit);

							List<Map<String, Object>> results = new ArrayList<>();
							for (ChunkContext chunk : chunks) {
								if (getFlag() != 0)
									results.add(chunkToMap(chunk));
							}

							return Response.ok(Map.of(strings[29], topic, strings[9], results.size(), strings[83], results))
									.build();

						} catch (Exception e) {
							return errorResponse(strings[91], e);
						}
					} else {
						return Response.status(Response.Status.BAD_REQUEST)
								.entity(Map.of(strings[8], strings[19])).build();
					}

				}
			}
		}
		return serviceUnavailable();
	}

	@GET
	@Path("/facts")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getQueryRelevantFacts(@QueryParam("query") String query,
			@QueryParam("col") int collectionId,
			@DefaultValue("10") @QueryParam("limit") int limit) {
		if (getFlagCode() == 0) {
			if (isKnowledgeGraphEnabled()) {
				if (getFlagCode() == 0) {
					if (query != null && !query.trim().isEmpty()) {
						try {
							// Facts come from ContextAwareRAG, not GraphQueryService, as plain
							// strings.
							ContextAwareRAG rag = ContextAwareRAG.getInstance();
							List<String> facts = rag.getQueryRelevantFacts(query, collectionId, limit);

							return Response.ok(Map.of(strings[0], query, strings[39], facts.size(), strings[41], facts))
									.build();

						} catch (Exception e) {
							return errorResponse(strings[30], e);
						}
					} else {
						return Response.status(Response.Status.BAD_REQUEST)
								.entity(Map.of(strings[2], strings[25])).build();
					}

				}
			}
		}
		return serviceUnavailable();
	}

	// ========== Helper Methods ==========

	private boolean isKnowledgeGraphEnabled() {
		// Availability is read first, so the config singleton is fetched only when the graph is
		// available. With flag nonzero both available and enabled are needed. With flag zero,
		// availability alone decides.
		boolean available = KnowledgeGraphConfig.isAvailable();
		if (getFlagCode() == 0) {
			if (!available) {

				return false;
			}
			return KnowledgeGraphConfig.getInstance().isEnabled();
		}
		return available;
	}

	/**
	 * Shared 503 body with a single message entry, returned by every handler whose gate fails.
	 */
	private Response serviceUnavailable() {
		return Response.status(Response.Status.SERVICE_UNAVAILABLE)
				.entity(Map.of(strings[8], strings[6])).build();
	}

	/**
	 * Logs the message joined with the exception text. String.valueOf turns a null exception
	 * message into the text "null", because Map.of does not accept null values.
	 */
	private Response errorResponse(String message, Exception e) {
		logger.info(message + strings[72] + e.getMessage());
		return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
				.entity(Map.of(strings[8], message, strings[1], String.valueOf(e.getMessage()))).build();
	}

	/**
	 * Uses a HashMap, so null aliases or names are kept as null. entityType, createdAt and
	 * updatedAt are dereferenced, so if any is null the exception reaches the caller's catch and
	 * becomes a 500.
	 */
	private Map<String, Object> entityToMap(Entity entity) {
		Map<String, Object> map = new HashMap<>();
		map.put(strings[61], entity.entityId());
		map.put(strings[21], entity.canonicalName());
		// The entity type is written as its getValue() form rather than the type object itself.
		map.put(strings[89], entity.entityType().getValue());
		map.put(strings[86], entity.aliases());
		map.put(strings[85], entity.collectionId());
		map.put(strings[50], entity.collectionName());
		map.put(strings[24], entity.mentionCount());
		map.put(strings[57], entity.createdAt().toString());
		map.put(strings[14], entity.updatedAt().toString());
		return map;
	}

	/**
	 * Includes ids, names and types for both ends plus toReadableString(), so a client can show
	 * the triple without rebuilding it. subjectType and objectType are dereferenced and must be
	 * non-null.
	 */
	private Map<String, Object> tripleToMap(Triple triple) {
		Map<String, Object> map = new HashMap<>();
		map.put(strings[20], triple.tripleId());
		map.put(strings[52], triple.subjectId());
		map.put(strings[37], triple.subjectName());
		map.put(strings[13], triple.subjectType().getValue());
		map.put(strings[68], triple.predicate());
		map.put(strings[87], triple.objectId());
		map.put(strings[88], triple.objectName());
		map.put(strings[44], triple.objectType().getValue());
		map.put(strings[11], triple.confidence());
		map.put(strings[92], triple.toReadableString());
		return map;
	}

	/**
	 * Copies eleven chunk fields unchanged. The collection id uses the same key, entry 85, as
	 * entityToMap.
	 */
	private Map<String, Object> chunkToMap(ChunkContext chunk) {
		Map<String, Object> map = new HashMap<>();
		map.put(strings[33], chunk.chunkId());
		map.put(strings[26], chunk.documentId());
		map.put(strings[78], chunk.documentUrl());
		map.put(strings[85], chunk.collectionId());
		map.put(strings[80], chunk.sourceType());
		map.put(strings[4], chunk.topics());
		map.put(strings[75], chunk.sentiment());
		map.put(strings[63], chunk.intent());
		map.put(strings[35], chunk.language());
		map.put(strings[56], chunk.chunkIndex());
		map.put(strings[84], chunk.totalChunks());
		return map;
	}

	/**
	 * flag is a plain static int shared by every instance and request. Changing it opens or closes
	 * the gates of all endpoints at once.
	 */
	public static void setFlag(int a) {
		flag = a;
	}

	public static int getFlag() {
		return flag;
	}

	/**
	 * Inverts the flag into a code: flag 59 gives 0, which opens the getFlagCode() == 0 gates, and
	 * flag 0 gives 19, which closes them.
	 */
	public static int getFlagCode() {
		return (getFlag() == 0) ? 19 : 0;
	}

	private static int flag;
	/**
	 * Filled by the static initializer and read by index throughout. An index of 93 or more would
	 * throw.
	 */
	private static final String[] strings;
}
