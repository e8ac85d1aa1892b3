/*
 * JAX-RS resource under v2/api/related/ with two POST endpoints that take a JSON body and an
 * SB-PKEY header. Each checks the header with the inherited checkPKHeader. On success it hands the
 * body to the matching static method on RelatedQueryImpl. Otherwise it returns HTTP 500 with a
 * CommonResponse carrying code 1110 and the decoded errorMessage. The static validationKeys array
 * is shared by all instances, and while it is non-null the query endpoint never delegates.
 */
package com.dalteria.api.restjson.related;

import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.web.BaseWinkAPIController;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

@Path("v2/api/related/")
public class RelatedQueryService extends BaseWinkAPIController{

   /**
    * Static and shared; set only through setValidationKeys, and only query reads it to decide
    * whether delegation is allowed at all.
    */
   private static int[] validationKeys;
   private static final String errorMessage;

   static {
      if (getValidationKeys() != null) {
         setValidationKeys(new int[2]);
      }

      // decode the error message
      char[] chars = "".toCharArray();
      // The key is combined by XOR with a mask that cycles through seven constants by index mod 7,
      // so a character's position decides which mask is applied.
      int key = 79;

      for(int index = 0; chars.length > index; ++index) {
         int mask;
         switch(index % 7) {
         case 0:
            mask = 75;
            break;
         case 1:
            mask = 111;
            break;
         case 2:
            mask = 41;
            break;
         case 3:
            mask = 80;
            break;
         case 4:
            mask = 22;
            break;
         case 5:
            mask = 49;
            break;
         default:
            mask = 86;
         }

         // XOR with the same key ^ mask pair is its own inverse, so this turns each encoded
         // character back into its plain form in place.
         chars[index] = (char)(chars[index] ^ (key ^ mask));
      }

      // Interned once at class load, this is the message sent in every error body of both
      // endpoints.
      errorMessage = (new String(chars)).intern();
   }

   @POST
   @Path("/query")
   @Consumes({"application/json"})
   @Produces({"application/json"})
   
   public Response query(@HeaderParam("SB-PKEY") String pkHeader,String json) {
      // Both the keys and the header result are read before branching, so checkPKHeader runs even
      // when the keys branch answers.
      int[] keys = getValidationKeys();
      boolean authorized = this.checkPKHeader(pkHeader);
      if(keys != null) {
         // While validation keys are present, RelatedQueryImpl is never reached: the reply is the
         // code 1110 CommonResponse whatever the header check returned.
         return Response.status(authorized ? 1 : 0).entity(new CommonResponse(1110, errorMessage)).build();
      }else{
      if(authorized) {
         return RelatedQueryImpl.query(json);
      }
      // Header rejected: fixed 500 status with the same error body.
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new CommonResponse(1110, errorMessage)).build();
      }
   }

   @POST
   @Path("/related")
   @Consumes({"application/json"})
   @Produces({"application/json"})
   public Response related(@HeaderParam("SB-PKEY") String pkHeader, String json) {
      // Unlike query, this endpoint ignores validationKeys and depends only on the header check.
      if(this.checkPKHeader(pkHeader)) {
         return RelatedQueryImpl.related(json);
      }
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new CommonResponse(1110, errorMessage)).build();
   }
   
   /**
    * Replaces the static array, so the change affects query on every instance at once.
    */
   public static void setValidationKeys(int[] validationKeys) {
      RelatedQueryService.validationKeys = validationKeys;
   }

   public static int[] getValidationKeys() {
      return RelatedQueryService.validationKeys;
   }
}
