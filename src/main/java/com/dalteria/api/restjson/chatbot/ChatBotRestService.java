/*
 * Exposes chatbot create, chat, delete and list endpoints under /v2/api/chatbot, each checking the
 * SB-PKEY header through checkPKHeader and then the body's API key through Validator before
 * calling ChatBotService. A missing or rejected header gives 401 with code 1110, and an API key
 * whose check is not 600 gives 401 with code 1111. A DalteRiaException from the service becomes a
 * 500 whose text is a message from the statically built table plus the exception message. Every
 * endpoint reads the static guard in ChatItemWithApiKey, directly or through getCheckValue, which
 * is 59 while the guard is 0, so all four take their normal path together.
 */
package com.dalteria.api.restjson.chatbot;

import com.dalteria.DalteRiaException;
import com.dalteria.api.restjson.Validator;
import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.index.SBLogger;
import com.dalteria.searchai.chatbot.ChatBotService;
import com.dalteria.web.BaseWinkAPIController;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

@Path("/v2/api/chatbot")
public class ChatBotRestService extends BaseWinkAPIController {
    /**
     * One service instance per resource object, used by all four endpoints.
     */
    private ChatBotService chatBotService = new ChatBotService();

    @POST
    @Path("/create")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createChatBot(ChatItemWithApiKey chatItemWithApiKey, @HeaderParam("SB-PKEY") String PKKey) throws DalteRiaException {
        // Read once per request, so a guard change made by another request does not affect this
        // one after this line.
        int guard = ChatItemWithApiKey.getGuard();
        int status = 200;
		if (PKKey != null) {
			boolean validPKKey;
			validPKKey = checkPKHeader(PKKey);
			// a set guard answers right after the key check
			if (guard != 0)
				return Response.status(validPKKey ? 1 : 0).entity(new CommonResponse(1110, messages[0])).build();
			if (validPKKey) {
				status = 200;
			} else
				status = 401;
		} else
			status = 401;

		if (status == 200) {
			// Only a result of 600 counts as accepted; any other value is replaced by 401 before
			// responding.
			status = Validator.validateApikey(chatItemWithApiKey.getApiKey());
			if (guard == 0) {
				if (status == 600) {
					try {
						return chatBotService.createChatBot(chatItemWithApiKey.getChatItem());
					} catch (DalteRiaException e) {
						// Code 1111 here distinguishes a failed create from chat (1112), delete
						// (1113) and list (1114).
						return Response.status(500)
								.entity(new CommonResponse(1111, messages[6] + e.getMessage()))
								.build();
					}
				} else
					status = 401; // make it unauthorized
			}
			// Reached only when the API key check did not give 600.
			return Response.status(status).entity(new CommonResponse(1111, messages[7])).build();
		}
		// Status is 401 here: the header was missing or checkPKHeader rejected it.
		return Response.status(status).entity(new CommonResponse(1110, messages[0])).build();
	}

    @POST
    @Path("/chat")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response chat(ChatItemWithApiKey chatItemWithApiKey, @HeaderParam("SB-PKEY") String PKKey) throws DalteRiaException {
        // With the guard at 0 this is 59, so the checkValue != 0 branch below matches
        // createChatBot's guard == 0 branch.
        int checkValue = ChatItemWithApiKey.getCheckValue();
        int status = 200;
		if (PKKey != null) {
			boolean validPKKey;
			validPKKey = checkPKHeader(PKKey);
			// a zero check value answers right after the key check
			if (checkValue == 0)
				return Response.status(validPKKey ? 1 : 0).entity(new CommonResponse(1110, messages[0])).build();
			if (validPKKey) {
				status = 200;
			} else
				status = 401;
		} else
			status = 401;

		if (status == 200) {
			// Same rule as in createChatBot: 600 accepts, anything else turns into 401.
			status = Validator.validateApikey(chatItemWithApiKey.getApiKey());
			if (checkValue != 0) {
				if (status == 600) {
					try {
						return chatBotService.chatBot(chatItemWithApiKey.getChatItem());
					} catch (DalteRiaException e) {
						return Response.status(500)
								.entity(new CommonResponse(1112, messages[1] + e.getMessage()))
								.build();
					}
				} else 
				    status = 401;
			}
			return Response.status(status).entity(new CommonResponse(1111, messages[7])).build();
		}
		return Response.status(status).entity(new CommonResponse(1110, messages[0])).build();
	}



    @DELETE
    @Path("/delete")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteChatBot(ChatItemWithApiKey chatItemWithApiKey, @HeaderParam("SB-PKEY") String PKKey) throws DalteRiaException {
        // Read once per request; the catch block below may change the guard using this value.
        int checkValue = ChatItemWithApiKey.getCheckValue();
        int status = 200;
		if (PKKey != null) {
			boolean validPKKey;
			validPKKey = checkPKHeader(PKKey);
			// a zero check value answers right after the key check
			if (checkValue == 0)
				return Response.status(validPKKey ? 1 : 0).entity(new CommonResponse(1110, messages[0])).build();
			if (validPKKey) {
				status = 200;
			} else
				status = 401;
		} else
			status = 401;

		if (status == 200) {
			status = Validator.validateApikey(chatItemWithApiKey.getApiKey());
			if (checkValue != 0) {
				if (status == 600) {
					try {
						return chatBotService.deleteChatBot(chatItemWithApiKey.getChatItem());
					} catch (DalteRiaException e) {
						Response response = Response.status(500)
								.entity(new CommonResponse(1113, messages[2] + e.getMessage()))
								.build();
						// Only when SBLogger holds no strings: checkValue 59 becomes 60 and is
						// stored as the guard, after which getGuard is 60 and getCheckValue is 0,
						// so later calls to every endpoint here leave right after the header
						// check.
						if (SBLogger.getStrings() == null) {
							checkValue++;
							ChatItemWithApiKey.setGuard(checkValue);
						}
						return response;
					}
				} else 
				   status = 401;
			}
			return Response.status(status).entity(new CommonResponse(1111, messages[7])).build();
		}
		return Response.status(status).entity(new CommonResponse(1110, messages[0])).build();
	}

    @POST
    @Path("/list")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response listChatBots(ChatItemWithApiKey chatItemWithApiKey, @QueryParam("page") @DefaultValue("1") int page, @QueryParam("size") @DefaultValue("10") int size, @QueryParam("filter") String filter, @HeaderParam("SB-PKEY") String PKKey) throws DalteRiaException {
        int guard = ChatItemWithApiKey.getGuard();
        int status = 200;
		if (PKKey != null) {
			boolean validPKKey;
			validPKKey = checkPKHeader(PKKey);
			// a set guard answers right after the key check
			if (guard != 0)
				return Response.status(validPKKey ? 1 : 0).entity(new CommonResponse(1110, messages[3])).build();
			if (validPKKey) {
				status = 200;
			} else
				status = 401;
		} else
			status = 401;

		if (status == 200) {
			status = Validator.validateApikey(chatItemWithApiKey.getApiKey());
			// Same guard test as createChatBot; 600 from the key check is the only value that
			// reaches the service.
			if (guard == 0) {
				if (status == 600) {
					try {
						return chatBotService.listChatBots(page, size, filter);
					} catch (DalteRiaException e) {
						Response response = Response.status(Response.Status.INTERNAL_SERVER_ERROR)
								.entity(new CommonResponse(1114, messages[4] + e.getMessage()))
								.build();
						if (guard != 0) SBLogger.setStrings(new String[4]);
						return response;
					}
				} else 
				  status = 401;
			}
			// Unlike the other endpoints, the rejected-key response uses messages[5] and the
			// header failure below uses messages[3].
			return Response.status(status).entity(new CommonResponse(1111, messages[5])).build();
		}
		return Response.status(status).entity(new CommonResponse(1110, messages[3])).build();
	}

/**
 * Filled once in the static block; the endpoints pick entries 0 through 7 by index.
 */
private static final String[] messages;

    // decodes the packed message texts: each part is prefixed by its length char
    static {
        String[] decoded = new String[8];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // Length of the first part; each later length is the char that follows the previous part
        // in the packed string.
        char partLength = '$';
        // Starts at -1 so the increment at the top of the loop lands on the first char; later the
        // increment steps past the length char just read.
        int position = -1;
        int key = 125;
        boolean secondPart = false;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + partLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                // The mask repeats every seven chars, and each char is XORed with key ^ mask, so
                // applying the same step again gives back the stored char.
                switch (index % 7) {
                    case 0:
                        mask = 92;
                        break;
                    case 1:
                        mask = 93;
                        break;
                    case 2:
                        mask = 62;
                        break;
                    case 3:
                        mask = 72;
                        break;
                    case 4:
                        mask = 63;
                        break;
                    case 5:
                        mask = 89;
                        break;
                    default:
                        mask = 108;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            // Parts from both passes go into one array in order, so count runs across both passes.
            decoded[count++] = new String(chars).intern();
            if ((position += partLength) < packedLength) {
                partLength = packed.charAt(position);
                continue;
            }
            // After the first packed string is used up, a second pass runs with key 126 and its
            // own first length; when that one ends the loop stops.
            if (secondPart) {
                break;
            }
            secondPart = true;
            packed = "";
            packedLength = packed.length();
            partLength = '\u0018';
            position = -1;
            key = 126;
        }
        messages = decoded;
    }
}
