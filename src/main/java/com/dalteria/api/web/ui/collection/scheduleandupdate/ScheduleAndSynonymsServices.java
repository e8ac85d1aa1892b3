package com.dalteria.api.web.ui.collection.scheduleandupdate;

import com.hazelcast.core.Hazelcast;
import com.hazelcast.map.IMap;
import com.ibm.icu.text.SimpleDateFormat;
import com.dalteria.DalteRiaException;
import com.dalteria.admin.view.CollectionView;
import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.api.web.ui.collection.CollectionItem;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scheduler.Schedule;
import com.dalteria.scheduler.ScheduleManager;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@Path("/v1/collection")
public class ScheduleAndSynonymsServices 
{
	private static final SBLogger logger;
	private static final String indexScheduleName;
	private static final String refreshScheduleName;
	private static final String errorMessage;
	private static final String synonymsName;
	private static final String stopwordsName;
	private static final String successKey;
	private static final String statusCodeKey;
	private static final String messageKey;
	private static int state;
	private static final String[] strings;

	// decodes the string table
	static {
		String[] decoded = new String[66];
		int stringsIdx = 0;
		String sourceString = "";
		int sourceLen = "".length();
		char sourceChr = '\u0010';
		int pos = -1;
		setState(0);

		outer:
		while (true) {
			int key = 109;
			pos++;
			String chunk = sourceString.substring(pos, pos + sourceChr);
			int phase = -1;

			while (true) {
				char[] chars = chunk.toCharArray();
				int charLen = chars.length;
				int index = 0;

				while (true) {
					if (charLen <= index) {
						String str = new String(chars).intern();
						switch (phase) {
							case 0:
								decoded[stringsIdx++] = str;
								if ((pos += sourceChr) < sourceLen) {
									sourceChr = sourceString.charAt(pos);
									break;
								}
								strings = decoded;
								successKey = strings[1];
								stopwordsName = strings[17];
								refreshScheduleName = strings[57];
								synonymsName = strings[61];
								indexScheduleName = strings[55];
								statusCodeKey = strings[26];
								messageKey = strings[16];
								errorMessage = strings[45];
								logger = LogManager.getLogger(strings[6]);
								break outer;
							default:
								decoded[stringsIdx++] = str;
								if ((pos += sourceChr) < sourceLen) {
									sourceChr = sourceString.charAt(pos);
									continue outer;
								}
								sourceString = "";
								sourceLen = "".length();
								sourceChr = '\u0007';
								pos = -1;
								break;
						}

						key = 40;
						pos++;
						chunk = sourceString.substring(pos, pos + sourceChr);
						phase = 0;
						break;
					}

					char ch = chars[index];
					int code;
					switch (index % 7) {
						case 0:
							code = 3;
							break;
						case 1:
							code = 115;
							break;
						case 2:
							code = 102;
							break;
						case 3:
							code = 95;
							break;
						case 4:
							code = 21;
							break;
						case 5:
							code = 87;
							break;
						default:
							code = 20;
							break;
					}

					chars[index] = (char) (ch ^ (key ^ code));
					index++;
				}
			}
		}
	}

	@PUT
	@Path("/schedule")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN","ADMIN","MANAGER"})
	public Response schedule(ScheduleAndSynonymsItems collectionScheduleAndUpdateSynonymItems) throws DalteRiaException {
		int guard = getState();
		CollectionManager collectionManager = CollectionManager.getInstance();
		CommonResponse commonResponse = new CommonResponse();
		int id = collectionScheduleAndUpdateSynonymItems.getId();
		boolean collectionExist = collectionManager.isCollectionExist(id);
		if (guard != 0) {
			return Response.status(Status.OK).entity(commonResponse).build();
		}

		if (!collectionExist) {
			commonResponse.setStatusCode(40050);
			commonResponse.setMessage(strings[45]);
			commonResponse.setSuccess(false);
			return Response.status(Status.OK).entity(commonResponse).build();
		}

		String indexFrequency = collectionScheduleAndUpdateSynonymItems.getIndexFrequency();
		String indexTimeStamp = collectionScheduleAndUpdateSynonymItems.getIndexTimeStamp();
		// no index schedule when both the frequency and the timestamp are empty
		boolean noIndexSchedule = indexFrequency.isEmpty() && (indexTimeStamp == null || indexTimeStamp.isEmpty());
		if (!noIndexSchedule && indexTimeStamp != null && !indexTimeStamp.isEmpty()) {
			validateDate(indexTimeStamp);
		}

		Hashtable<String, Schedule> schedules = new Hashtable<>();
		if (!noIndexSchedule) {
			String indexName = strings[55];
			String indexTime;
			if (indexTimeStamp != null) {
				indexTime = indexTimeStamp.trim();
			} else {
				indexTime = "";
			}

			Schedule indexSchedule = new Schedule(indexName, indexFrequency, indexTime);
			schedules.put(strings[55], indexSchedule);
		}

		Collection collection = collectionManager.getCollection(id);
		if (collection.getCollectionType() == 100) {
			String refreshFrequency = collectionScheduleAndUpdateSynonymItems.getRefreshFrequency();
			String refreshTimeStamp = collectionScheduleAndUpdateSynonymItems.getRefreshTimeStamp();
			boolean noRefreshSchedule = refreshFrequency.isEmpty() && (refreshTimeStamp == null || refreshTimeStamp.isEmpty());
			if (!noRefreshSchedule && refreshTimeStamp != null && !refreshTimeStamp.isEmpty()) {
				validateDate(refreshTimeStamp);
			}

			if (noRefreshSchedule) {
				ConfigFile.removeCollectionScheduleFromConfig(id, strings[57]);
			} else {
				String refreshName = strings[57];
				String refreshTime;
				if (refreshTimeStamp != null) {
					refreshTime = refreshTimeStamp.trim();
				} else {
					refreshTime = "";
				}

				schedules.put(strings[57], new Schedule(refreshName, refreshFrequency, refreshTime));
			}
		}

		if (noIndexSchedule && schedules.isEmpty()) {
			ScheduleManager.getInstance().removeJobs(id);
			ConfigFile.removeCollectionScheduleFromConfig(id, strings[55]);
			commonResponse.setMessage(strings[24]);
		} else {
			collectionManager.updateSchedules(id, schedules);
			commonResponse.setMessage(strings[14]);
		}

		commonResponse.setStatusCode(200);
		commonResponse.setSuccess(true);
		return Response.status(Status.OK).entity(commonResponse).build();
	}

	@PUT
	@Path("/update-synonyms")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)      
	@RolesAllowed({"SUPER_ADMIN","ADMIN","MANAGER"})
	public Response synonyms(ScheduleAndSynonymsItems collectionScheduleAndUpdateSynonymItems) {
		CollectionManager collectionManager = CollectionManager.getInstance();
		int guard = getState();
		CommonResponse commonResponse = new CommonResponse();
		int id = collectionScheduleAndUpdateSynonymItems.getId();
		boolean collectionExist = collectionManager.isCollectionExist(id);
		if (guard != 0) {
			commonResponse.setSuccess(false);
			return Response.status(Status.OK).entity(commonResponse).build();
		}

		if (collectionExist) {
			String[] synArray = collectionScheduleAndUpdateSynonymItems.getSynonyms();
			DecimalFormat df = new DecimalFormat(strings[48]);
			String formatNumber = df.format(id);
			String synonymFileName = strings[56] + formatNumber + strings[35];
			String synonymsLocation = CollectionManager.getRealBasePath() + File.separatorChar + strings[61] + File.separatorChar + synonymFileName;
			File file = new File(synonymsLocation);

			try {
				FileWriter fw = new FileWriter(file.getAbsoluteFile());
				Throwable throwable = null;

				try {
					BufferedWriter bw = new BufferedWriter(fw);
					Throwable bwError = null;

					try {
						boolean exists = file.exists();
						if (!exists) {
							file.createNewFile();
						}

						for (int i = 0; i < synArray.length; ++i) {
							bw.write(synArray[i]);
							bw.write("\n");
						}
					} catch (Throwable t) {
						bwError = t;
						throw t;
					} finally {
						if (bw != null) {
							if (bwError != null) {
								try {
									bw.close();
								} catch (Throwable closeError) {
									bwError.addSuppressed(closeError);
								}
							} else {
								bw.close();
							}
						}

					}
				} catch (Throwable t) {
					throwable = t;
					throw t;
				} finally {
					if (fw != null) {
						if (throwable != null) {
							try {
								fw.close();
							} catch (Throwable closeError) {
								throwable.addSuppressed(closeError);
							}
						} else {
							fw.close();
						}
					}

				}
			} catch (IOException e) {
				logger.error(strings[59] + id +  strings[28] + e.getMessage(), e);
			}

			CollectionManager.getInstance().getCollection(id).checkSynonymsPath();
			commonResponse.setStatusCode(200);
			commonResponse.setMessage(strings[12]);
			commonResponse.setSuccess(true);
			return Response.status(Status.OK).entity(commonResponse).build();
		}

		commonResponse.setStatusCode(40050);
		commonResponse.setMessage(strings[46]);
		commonResponse.setSuccess(false);
		return Response.status(Status.OK).entity(commonResponse).build();
	}

	@GET
	@Path("/get-synonyms/{colId}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN","ADMIN","MANAGER","CONTENT_MANAGER"})
	public Response synonyms(@PathParam("colId") int colId) throws IOException {
		CollectionManager collectionManager = CollectionManager.getInstance();
		JSONObject jsonResponse = new JSONObject();
		int checkCode = getCheckCode();
		boolean collectionExist = collectionManager.isCollectionExist(colId);
		if (checkCode == 0) {
			jsonResponse.put(successKey, false);
		} else if (collectionExist) {
			String[] synArray = getSynonyms(colId);
			jsonResponse.put(strings[61], synArray);
			jsonResponse.put(successKey, true);
		} else {
			jsonResponse.put(statusCodeKey, 40010);
			jsonResponse.put(messageKey, strings[36]);
			jsonResponse.put(successKey, false);
		}

		return Response.status(Status.OK).entity(jsonResponse.toString()).build();
	}

	@GET
	@Path("/copy-synonyms/{colName}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN","ADMIN","MANAGER"})
	public Response getSynonyms(@PathParam("colName") String colName) 
			throws IOException 
	{
		CollectionManager collectionManager = CollectionManager.getInstance();
		int checkCode = getCheckCode();
		JSONObject jsonResponse = new JSONObject();
		Collection copycolletion = collectionManager.getCollection(colName);
		if (checkCode == 0) {
			jsonResponse.put(successKey, false);
		} else if (copycolletion != null) {
			String[] synArray = getSynonyms(copycolletion.getCollectionID());
			jsonResponse.put(strings[61], synArray);
			jsonResponse.put(successKey, true);
		} else {
			jsonResponse.put(statusCodeKey, 40010);
			jsonResponse.put(messageKey, strings[31]);
			jsonResponse.put(successKey, false);
		}

		return Response.status(Status.OK).entity(jsonResponse.toString()).build();
	}

	@GET
	@Path("/default-synonyms/{colName}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN","ADMIN","MANAGER","CONTENT_MANAGER"})
	public Response defaultSynonyms(@PathParam("colName") String colName) throws IOException { 
		int guard = getState();
		CollectionManager collectionManager = CollectionManager.getInstance();
		JSONObject jsonResponse = new JSONObject();
		Collection collection = collectionManager.getCollection(colName);
		if (guard == 0 && collection != null) {
			ArrayList<String> synList = new ArrayList<>();
			String synonymsFileName = strings[27];
			String synonyms = CollectionManager.getRealBasePath() + File.separatorChar + strings[61] + File.separatorChar + synonymsFileName;
			File file = new File(synonyms);

			try {
				FileReader fr = new FileReader(file);
				Throwable throwable = null;

				try {
					BufferedReader br = new BufferedReader(fr);
					Throwable brError = null;

					try {
						String line;
						while ((line = br.readLine()) != null) {
							synList.add(line);
						}

						br.close();
						jsonResponse.put(strings[61], synList.toArray(new String[synList.size()]));
						jsonResponse.put(successKey, true);
					} catch (Throwable t) {
						brError = t;
						throw t;
					} finally {
						if (br != null) {
							if (brError != null) {
								try {
									br.close();
								} catch (Throwable closeError) {
									brError.addSuppressed(closeError);
								}
							} else {
								br.close();
							}
						}

					}
				} catch (Throwable t) {
					throwable = t;
					throw t;
				} finally {
					if (fr != null) {
						if (throwable != null) {
							try {
								fr.close();
							} catch (Throwable closeError) {
								throwable.addSuppressed(closeError);
							}
						} else {
							fr.close();
						}
					}

				}
			} catch (Exception e) {
				logger.error(strings[2] + e.getMessage(), e);
			}

			return Response.status(Status.OK).entity(jsonResponse.toString()).build();
		}

		if (guard == 0) {
			jsonResponse.put(statusCodeKey, 40050);
			jsonResponse.put(messageKey, errorMessage);
		}
		jsonResponse.put(successKey, false);
		return Response.status(Status.OK).entity(jsonResponse.toString()).build();
	}

	@PUT
	@Path("/update-stopwords")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN","ADMIN","MANAGER"})
	public Response stopwords(ScheduleAndSynonymsItems collectionScheduleAndUpdateSynonymItems) {
		int checkCode = getCheckCode();
		CollectionManager collectionManager = CollectionManager.getInstance();
		CommonResponse commonResponse = new CommonResponse();
		int id = collectionScheduleAndUpdateSynonymItems.getId();
		boolean collectionExist = collectionManager.isCollectionExist(id);
		if (checkCode == 0) {
			commonResponse.setSuccess(false);
			return Response.status(Status.OK).entity(commonResponse).build();
		}

		if (collectionExist) {
			String[] stopwordsArray = collectionScheduleAndUpdateSynonymItems.getStopwords();
			DecimalFormat df = new DecimalFormat(strings[48]);
			String formatNumber = df.format(id);
			String stopwordsFileName = strings[13] + formatNumber + strings[35];
			String stopwordsLocation = CollectionManager.getRealBasePath() + File.separatorChar + strings[52] + File.separatorChar + stopwordsFileName;
			File file = new File(stopwordsLocation);

			try {
				FileWriter fw = new FileWriter(file.getAbsoluteFile());
				Throwable throwable = null;

				try {
					BufferedWriter bw = new BufferedWriter(fw);
					Throwable bwError = null;

					try {
						boolean exists = file.exists();
						if (!exists) {
							file.createNewFile();
						}

						if (stopwordsArray != null) {
							int i = 0;

							while (i < stopwordsArray.length) {
								bw.write(stopwordsArray[i]);
								bw.write("\n");
								++i;
							}
						}
					} catch (Throwable t) {
						bwError = t;
						throw t;
					} finally {
						if (bw != null) {
							if (bwError != null) {
								try {
									bw.close();
								} catch (Throwable closeError) {
									bwError.addSuppressed(closeError);
								}
							} else {
								bw.close();
							}
						}

					}
				} catch (Throwable t) {
					throwable = t;
					throw t;
				} finally {
					if (fw != null) {
						if (throwable != null) {
							try {
								fw.close();
							} catch (Throwable closeError) {
								throwable.addSuppressed(closeError);
							}
						} else {
							fw.close();
						}
					}

				}
			} catch (IOException e) {
				logger.error(strings[7] + id +  strings[28] + e.getMessage(), e);
			}

			CollectionManager.getInstance().getCollection(id).checkStopwordsPath();
			commonResponse.setStatusCode(200);
			commonResponse.setMessage(strings[63]);
			commonResponse.setSuccess(true);
			return Response.status(Status.OK).entity(commonResponse).build();
		} else {
			commonResponse.setStatusCode(40050);
			commonResponse.setMessage(errorMessage);
			commonResponse.setSuccess(false);
			return Response.status(Status.OK).entity(commonResponse).build();
		}
	}

	@GET
	@Path("/get-stopwords/{colId}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN","ADMIN","MANAGER","CONTENT_MANAGER"})
	public Response stopwords(@PathParam("colId") int colId) throws IOException {
		CollectionManager collectionManager = CollectionManager.getInstance();
		JSONObject jsonResponse = new JSONObject();
		int checkCode = getCheckCode();
		boolean collectionExist = collectionManager.isCollectionExist(colId);
		if (checkCode == 0) {
			jsonResponse.put(successKey, false);
		} else if (collectionExist) {
			jsonResponse.put(stopwordsName, getStopwords(colId));
			jsonResponse.put(successKey, true);
		} else {
			jsonResponse.put(statusCodeKey, 40010);
			jsonResponse.put(messageKey, strings[10]);
			jsonResponse.put(successKey, false);
		}

		return Response.status(Status.OK).entity(jsonResponse.toString()).build();
	}

	@GET
	@Path("/default-stopwords/{colName}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN","ADMIN","MANAGER","CONTENT_MANAGER"})
	public Response defaultStopwords(@PathParam("colName") String colName) { 
		int checkCode = getCheckCode();
		CollectionManager collectionManager = CollectionManager.getInstance();
		JSONObject jsonResponse = new JSONObject();
		Collection collection = collectionManager.getCollection(colName);
		if (checkCode != 0 && collection != null) {
			HashSet<String> defaultStopwords = CollectionManager.getDefaultStopwords(collection.getLanguageCode());
			jsonResponse.put(stopwordsName, defaultStopwords.toArray(new String[defaultStopwords.size()]));
			jsonResponse.put(successKey, true);
		} else {
			if (checkCode != 0) {
				jsonResponse.put(statusCodeKey, 40050);
				jsonResponse.put(messageKey, errorMessage);
			}
			jsonResponse.put(successKey, false);
		}

		Response response = Response.status(Status.OK).entity(jsonResponse.toString()).build();
		if (SBLogger.getStrings() == null) {
			checkCode++;
			setState(checkCode);
		}

		return response;
	}
	//如果找不到stopwords，就从语言库中找stopwords
	public String[] getStopwords(int colId) throws IOException {
		DecimalFormat df = new DecimalFormat(strings[48]);
		int guard = getState();
		String formatNumber = df.format(colId);
		String stopwordsFileName = strings[47] + formatNumber + strings[35];
		String stopwordsLoaction = CollectionManager.getRealBasePath() + File.separatorChar + strings[17] + File.separatorChar + stopwordsFileName;
		File file = new File(stopwordsLoaction);

		if (!file.exists()) {
			HashSet<String> stopwords = CollectionManager.getDefaultStopwords(CollectionManager.getInstance().getCollection(colId).getLanguageCode());
			return stopwords.toArray(new String[stopwords.size()]);
		} else {
			List<String> stopwordsList = new ArrayList<>();

			try {
				FileReader fr = new FileReader(file);
				Throwable throwable = null;

				try {
					BufferedReader br = new BufferedReader(fr);
					Throwable brError = null;

					try {
						String line;
						while ((line = br.readLine()) != null) {
							if (guard != 0) {
								break;
							}

							if (!line.trim().isEmpty()) {
								stopwordsList.add(line);
							}
						}
					} catch (Throwable t) {
						brError = t;
						throw t;
					} finally {
						if (br != null) {
							if (brError != null) {
								try {
									br.close();
								} catch (Throwable closeError) {
									brError.addSuppressed(closeError);
								}
							} else {
								br.close();
							}
						}

					}
				} catch (Throwable t) {
					throwable = t;
					throw t;
				} finally {
					if (fr != null) {
						if (throwable != null) {
							try {
								fr.close();
							} catch (Throwable closeError) {
								throwable.addSuppressed(closeError);
							}
						} else {
							fr.close();
						}
					}

				}
			} catch (Exception e) {
				logger.error(strings[30] + colId +  strings[28] + e.getMessage(), e);
			}

			return stopwordsList.toArray(new String[stopwordsList.size()]);
		}
	}

	@GET
	@Path("/get-schedule/{colId}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN","ADMIN","MANAGER","CONTENT_MANAGER"})
	public Response getSchedules(@PathParam("colId") int colId) 
			throws IOException 
			{
		int guard = getState();
		CollectionManager collectionManager = CollectionManager.getInstance();
		JSONObject jsonResponse = new JSONObject();
		boolean collectionExist = collectionManager.isCollectionExist(colId);
		if (guard == 0) {
			if (collectionExist) {
				Hashtable<String, Schedule> result = ConfigFile.getSchedules(colId);
				Schedule schedule = (Schedule) result.get(strings[51]);
				Schedule sheduleSynonymsItem = (Schedule) result.get(strings[64]);
				Date nextTrigger = ScheduleManager.getInstance().getNextTrigger(colId);
				if (nextTrigger != null) {
					long time = nextTrigger.getTime();
					jsonResponse.put(strings[44], time);
				} else {
					jsonResponse.put(strings[20], "");
				}

				jsonResponse.put(strings[11], schedule.getFrequency());
				jsonResponse.put(strings[38], schedule.getTimestamp());
				jsonResponse.put(strings[21], sheduleSynonymsItem.getFrequency());
				jsonResponse.put(strings[0], sheduleSynonymsItem.getTimestamp());
				jsonResponse.put(strings[15], true);
				return Response.status(Status.OK).entity(jsonResponse.toString()).build();
			}

			jsonResponse.put(strings[60], 40010);
			jsonResponse.put(strings[37], strings[8]);
		}

		jsonResponse.put(strings[1], false);
		return Response.status(Status.OK).entity(jsonResponse.toString()).build();
			}

	public String[] getSynonyms(int colId) 
			throws IOException 
			{
		int checkCode = getCheckCode();
		DecimalFormat df = new DecimalFormat(strings[40]);
		List<String> synonymsList = new ArrayList<>();
		String formatNumber = df.format(colId);
		String synonymFileName = strings[22] + formatNumber + strings[23];
		String synonymsLocation = CollectionManager.getRealBasePath() + File.separatorChar + strings[53] + File.separatorChar + synonymFileName;
		File file = new File(synonymsLocation);

		try {
			FileReader fr = new FileReader(file);
			Throwable throwable = null;

			try {
				BufferedReader br = new BufferedReader(fr);
				Throwable brError = null;

				try {
					String line;
					while ((line = br.readLine()) != null) {
						synonymsList.add(line);
						if (checkCode == 0) {
							break;
						}
					}
				} catch (Throwable t) {
					brError = t;
					throw t;
				} finally {
					if (br != null) {
						if (brError != null) {
							try {
								br.close();
							} catch (Throwable closeError) {
								brError.addSuppressed(closeError);
							}
						} else {
							br.close();
						}
					}

				}
			} catch (Throwable t) {
				throwable = t;
				throw t;
			} finally {
				if (fr != null) {
					if (throwable != null) {
						try {
							fr.close();
						} catch (Throwable closeError) {
							throwable.addSuppressed(closeError);
						}
					} else {
						fr.close();
					}
				}

			}
		} catch (Exception e) {
			logger.error(strings[3] + colId + strings[4] + e.getMessage(), e);
		}

		return synonymsList.toArray(new String[synonymsList.size()]);
			}

    @DELETE
    @Path("/delete-schedule")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN","ADMIN","MANAGER"})
    public Response deleteSmartSuggest(ScheduleAndSynonymsItems scheduleAndSynonymsItems) throws DalteRiaException {
        Collection collection = CollectionManager.getInstance().getCollection(scheduleAndSynonymsItems.getId());
        int guard = getState();
        CommonResponse commonResponse = new CommonResponse();
        if (guard == 0) {
            if (collection == null) {
                throw new DalteRiaException(strings[41]);
            }

            ConfigFile.removeScheduling(scheduleAndSynonymsItems.getId(), scheduleAndSynonymsItems.getAction());
            ConfigFile.reload();
            commonResponse.setStatusCode(200);
            commonResponse.setSuccess(true);
            commonResponse.setMessage(strings[49]);
        }

        return Response.status(Status.OK).entity(commonResponse).build();
    }

	public static void validateDate(final String timeStamp) throws DalteRiaException {
		SimpleDateFormat formatter = new SimpleDateFormat(strings[39]);
		formatter.setLenient(false);
		try {
			formatter.parse(timeStamp);
		} catch (ParseException e) {
			throw new DalteRiaException(strings[50]);
		}
	}

    @GET
    @Path("/get-all-schedules")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN","ADMIN","MANAGER","CONTENT_MANAGER"})
    public Response getAllSchedules() throws IOException {
        int guard = getState();
        CollectionManager collectionManager = CollectionManager.getInstance();
        JSONArray result = new JSONArray();
        IMap<Integer, CollectionItem> scheduleStatusMap = Hazelcast
                .getHazelcastInstanceByName(strings[5])
                .getMap(strings[25]);

        for (CollectionView colection : CollectionManager.getInstance().getCollections()) {
            int colectionId = colection.getCollectionID();
            JSONObject total = new JSONObject();
            int flag = collectionManager.isCollectionExist(colectionId) ? 1 : 0;
            if (guard != 0 || flag != 0) {
                Hashtable schedules = ConfigFile.getSchedules(guard == 0 ? colectionId : flag);
                Schedule schedule = (Schedule) schedules.get(strings[55]);
                Schedule sheduleSynonymsItem = (Schedule) schedules.get(strings[57]);
                boolean indexEmpty = schedule.getFrequency().isEmpty();
                if (guard == 0) {
                    if (indexEmpty) {
                        indexEmpty = schedule.getTimestamp().isEmpty();
                    }
                }

                boolean refreshEmpty = sheduleSynonymsItem.getFrequency().isEmpty();
                if (guard == 0) {
                    if (refreshEmpty) {
                        refreshEmpty = sheduleSynonymsItem.getTimestamp().isEmpty();
                    }
                }

                // collections without any schedule are skipped
                if (guard == 0 && indexEmpty && refreshEmpty) {
                    continue;
                }

                Date nextTrigger = ScheduleManager.getInstance().getNextTrigger(colectionId);
                total.put(strings[9], colectionId);
                total.put(strings[58], colection.getCollectionName());
                CollectionItem item = (CollectionItem) scheduleStatusMap.get(colectionId);
                if (guard == 0 && item != null) {
                    total.put(strings[33], item.getType());
                } else {
                    total.put(strings[65], strings[19]);
                }

                if (guard == 0 && nextTrigger == null) {
                    total.put(strings[20], "");
                } else {
                    long time = nextTrigger.getTime();
                    total.put(strings[20], time);
                    if (guard != 0) {
                        total.put(strings[20], "");
                    }
                }

                JSONObject indexJson = new JSONObject();
                indexJson.put(strings[29], strings[55]);
                indexJson.put(strings[42], schedule.getFrequency());
                indexJson.put(strings[32], schedule.getTimestamp());
                total.put(strings[43], indexJson);
                JSONObject refreshJson = new JSONObject();
                refreshJson.put(strings[34], strings[57]);
                refreshJson.put(strings[54], sheduleSynonymsItem.getFrequency());
                refreshJson.put(strings[62], sheduleSynonymsItem.getTimestamp());
                total.put(strings[18], refreshJson);
                result.put(total);
            }

            if (guard != 0) {
                break;
            }
        }

        return Response.status(Status.OK).entity(result.toString()).build();
    }

	public static void setState(int state) {
		ScheduleAndSynonymsServices.state = state;
	}

	public static int getState() {
		return state;
	}

	// 110 while the state is unset, otherwise 0
	public static int getCheckCode(){
		return (getState() == 0) ? 110 : 0;
	}

}
