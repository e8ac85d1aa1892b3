/*
 * Carries one Teams channel message or shared file from the crawl to indexing, with the team,
 * channel, author, file and access details it needs. Lombok generates a plain getter and setter
 * for every field, so the object is filled field by field with no checks: any field may stay null,
 * and fileSize stays 0 until set.
 */
package com.dalteria.scanner.akka.to.teams;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** A Microsoft Teams channel message or shared file to index, with the members who may see it. */
@Getter
@Setter
public class TeamsURLToIndex {

	private String id;
	/** Kind of the item (message or file). */
	private String contentType;
	private String webUrl;
	private String teamId;
	private String teamName;
	private String groupId;
	private String channelId;
	private String channelName;
	private String channelType;
	private String messageId;
	private String threadId;
	private String subject;
	private String content;
	private String importance;
	private String authorName;
	private String authorEmail;
	private String createdDateTime;
	private String lastModifiedDateTime;
	private String fileName;
	private long fileSize;
	private String downloadUrl;
	private String driveId;
	private String driveItemId;
	private String accessToken;
	/**
	 * Lombok's setter stores the given list itself, so changes the caller makes to that list later
	 * are seen here.
	 */
	private List<String> allowedUsers;
	private List<String> channelMemberIds;
}
