/*
 * Serves GET requests under v1/wordcloud and returns the JSON array that AggregationManager builds
 * from the collection, field, size and filter parameters. Errors are also answered with status
 * 200, with errorMessage as the body.
 */
package com.dalteria.web;

import com.dalteria.api.wordcloud.AggregationManager;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.apache.wink.json4j.JSONArray;

@Path("v1/wordcloud")
public class WordCloudController
{

  /**
   * Public and mutable: RestService reads it and increments it when it registers classes.
   */
  public static int counter;
  private static final String errorMessage;

  public WordCloudController()
  {
  }

  @GET
  @Produces({"application/json"})
  public Response getKeywordsValuesForContentCloud(@QueryParam("col") String collection, @QueryParam("field") String field, @QueryParam("size") String count, @QueryParam("filter") String contentFilter)
  {
    Response response;
    try
    {
      JSONArray responseArray = AggregationManager.getWordCloud(collection, field, count, contentFilter);
      response = Response.status(Response.Status.OK).entity(responseArray).build();
    }
    catch( Exception e )
    {
      e.printStackTrace();
      // The status stays OK on failure, so a client must look at the body to tell an error from a
      // result.
      response = Response.status(Response.Status.OK).entity(errorMessage).build();
    }
    return response;
  }

  /**
   * errorMessage is built once at class load by XORing each character with a key that cycles
   * through five values by position modulo 5.
   */
  static
  {
    char[] ac = "".toCharArray();
    for(int i = 0; i < ac.length; i++)
    {
      int k;
      switch(i % 5)
      {
      case 0:
        k = 75;
        break;

      case 1:
        k = 78;
        break;

      case 2:
        k = 77;
        break;

      case 3:
        k = 42;
        break;

      default:
        k = 9;
        break;
      }
      ac[i] = (char)(ac[i] ^ k);
    }
    errorMessage = new String(ac).intern();
  }
}
