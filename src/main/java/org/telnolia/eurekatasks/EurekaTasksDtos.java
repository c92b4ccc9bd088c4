/*
 * Plain mutable holders passed between the EurekaTasks services and their callers: requests,
 * responses, filters and the signed-in Principal. Fields are public and unvalidated, so every
 * check on ranges or nulls belongs to the code that reads them. Integer fields may be null, while
 * int fields default to 0. Several filters and lists start with defaults, so a freshly built
 * object is already usable.
 */
package org.telnolia.eurekatasks;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Data transfer objects used by the EurekaTasks services.
 */
public final class EurekaTasksDtos {
	/**
	 * Holds only nested types and is never instantiated.
	 */
	private EurekaTasksDtos() {
	}

	/**
	 * Identity and permissions of the caller. The checks below read only systemUser and role, so
	 * every admin is also support, and a non-system user with role ADMIN is neither.
	 */
	public static final class Principal {
		public int ektRoleId;
		public int adRoleId;
		public int adUserId;
		public int clientId;
		public int orgId;
		public int sourceClientId;
		public int sourceOrgId;
		public String name;
		public String eurekaRoleName;
		/** EurekaTasks role; ADMIN grants administration to system users. */
		public String role;
		public String groupValue;
		public boolean canViewAllClients;
		public boolean systemUser;
		public boolean sessionBound;

		public boolean isAdmin() {
			return systemUser && "ADMIN".equals(role);
		}

		/**
		 * True for any system user regardless of role; EurekaTasksComposerDraftService uses it to
		 * gate draft access.
		 */
		public boolean isSupport() {
			return systemUser;
		}

		/**
		 * Configuration (Gmail connections, display names) is for Eureka Tasks administrators.
		 */
		public boolean canConfigure() {
			return isAdmin();
		}
	}

	/**
	 * Input for creating a ticket; attachments starts as an empty list, so code can add to it
	 * without a null check unless a caller replaces it.
	 */
	public static final class TicketRequest {
		public int boardId;
		public Integer statusId;
		public Integer sourceClientId;
		public Integer sourceOrgId;
		public String title;
		public String description;
		public String bodyFormat;
		public String priority;
		public String area;
		public String requesterRoleType;
		public Integer businessPartnerId;
		public Integer requesterUserId;
		public Integer assignedUserId;
		public String requesterName;
		public String requesterEmail;
		public String dueDate;
		public Integer documentTableId;
		public Integer documentRecordId;
		public Integer documentWindowId;
		public String ticketType;
		public String originChannel;
		public String contextTitle;
		public String contextSnapshot;
		public String clientRequestKey;
		public List<AttachmentInput> attachments = new ArrayList<>();
	}

	/**
	 * One uploaded file, held fully in memory as a byte array.
	 */
	public static final class AttachmentInput {
		public String fileName;
		public String contentType;
		public byte[] content;
	}

	public static final class ChatRequest {
		public String title;
		public String message;
		public String bodyFormat;
		public String clientMessageKey;
		public Integer documentTableId;
		public Integer documentRecordId;
		public Integer documentWindowId;
		public String contextTitle;
		public String contextSnapshot;
	}

	public static final class ChatMessageRequest {
		public int ticketId;
		public String message;
		public String bodyFormat;
		public String clientMessageKey;
	}

	public static final class GmailMessageRequest {
		public Integer ticketId;
		public Integer boardId;
		public String messageId;
		public String threadId;
		public String direction;
		public String from;
		public List<String> to;
		public List<String> cc;
		public String subject;
		public String bodyText;
		public String messageDate;
	}

	/**
	 * Each list holds rows as column-name-to-value maps rather than typed objects; all three start
	 * null until filled.
	 */
	public static final class BoardResponse {
		public List<Map<String, Object>> boards;
		public List<Map<String, Object>> statuses;
		public List<Map<String, Object>> tickets;
	}

	/**
	 * Read model of one ticket; the Integer fields such as assignedUserId can be null, while the
	 * int ids default to 0.
	 */
	public static final class TicketDetail {
		public int id;
		public int boardId;
		public int statusId;
		public int sourceClientId;
		public int sourceOrgId;
		public String code;
		public String title;
		public String description;
		public String descriptionFormat;
		public String priority;
		public String area;
		public String requesterRoleType;
		public Integer assignedUserId;
		public String assignedUserName;
		public java.sql.Timestamp dueDate;
		public java.sql.Timestamp created;
		public java.sql.Timestamp updated;
		public String requesterName;
		public String requesterEmail;
		public String clientName;
		public String boardName;
		public String statusName;
		public String ticketType;
		public String resolutionState;
		public Integer documentTableId;
		public Integer documentRecordId;
		public Integer documentWindowId;
		public String documentLabel;
		public boolean read;
	public boolean important;
	public boolean urgent;
	}

	public static final class TicketUpdateRequest {
		public int ticketId;
		public int statusId;
		public String title;
		public String description;
		public String bodyFormat;
		public Integer sourceClientId;
		public String priority;
		public String area;
		public String requesterRoleType;
		public Integer assignedUserId;
		public java.sql.Timestamp dueDate;
		public java.sql.Timestamp expectedUpdated;
		public boolean important;
		public boolean urgent;
	}

	/**
	 * Starts with ANY participation and empty id lists; dateFrom and dateTo start null.
	 */
	public static final class WorkbenchFilter {
		public static final String PARTICIPATION_ANY = "ANY";
		public static final String PARTICIPATION_OWNER = "OWNER";
		public static final String PARTICIPATION_TECHNICIAN = "TECHNICIAN";
		public List<Integer> clientIds = new ArrayList<>();
		public List<Integer> personIds = new ArrayList<>();
		public List<Integer> statusIds = new ArrayList<>();
		public Timestamp dateFrom;
		public Timestamp dateTo;
		public String participation = PARTICIPATION_ANY;
	}

	public static final class VisibilityEntry {
		public String type;
		public int id;
		public String name;
		public Integer imageId;
		public byte[] imageData;
		public String imageUrl;
		public boolean visible;
	}

	/** Persisted composer draft of one ticket, user and mode. */
	public static final class ComposerDraft {
		/**
		 * Stays 0 for a draft not yet stored, which is how EurekaTasksComposerDraftService.read
		 * reports that no row matched.
		 */
		public int id;
		public int ticketId;
		public String mode;
		public String subject;
		public String body;
		/**
		 * Optimistic-lock counter: 1 after the first save and raised by one on each later save;
		 * callers send it back as expectedRevision.
		 */
		public int revision;
		/**
		 * Null for a draft not yet stored.
		 */
		public java.sql.Timestamp updated;
	}

	public static final class TicketEvent {
		public int id;
		public String type;
		public String oldValue;
		public String newValue;
		public String description;
		public java.sql.Timestamp created;
		public String userName;
	}

	public static final class Summary {
		public int overdue;
		public int unanswered;
		public int unread;
		public int dueToday;
		public int dueNext7;
		public int active;
		public int highPriority;
		public int unassigned;
	}

	public static final class IdResponse {
		public int id;
		public String code;
		public IdResponse(int id, String code) {
			this.id = id;
			this.code = code;
		}
	}

	/**
	 * Defaults are type and state ALL, dateRange "60" kept as a string, grouping REQUESTER, order
	 * NEWEST, page 0 and 30 items per page.
	 */
	public static final class AttentionFilter {
		public String type = "ALL";
		public String state = "ALL";
		public String dateRange = "60";
		public Timestamp dateFrom;
		public Timestamp dateTo;
		public Integer requesterUserId;
		public Integer originRoleId;
		public Integer sourceClientId;
		public String search;
		public String grouping = "REQUESTER";
		public String order = "NEWEST";
		public int page;
		public int pageSize = 30;
	}

	public static final class AttentionItem {
		public int id;
		public String type;
		public String state;
		public String code;
		public String title;
		public String requesterName;
		public String roleName;
		public String roleTypeName;
		public String clientName;
		public String contextTitle;
		public String lastMessage;
		public java.sql.Timestamp updated;
		public boolean pending;
		public int unread;
	}

	public static final class AttentionPage {
		public List<AttentionItem> items = new ArrayList<>();
		/**
		 * A LinkedHashMap, so its keys iterate in the order they were put.
		 */
		public Map<String, Integer> counts = new LinkedHashMap<>();
		public int total;
		public int page;
		public int pageSize;
	}

	public static final class ErrorResponse {
		public String code;
		public String message;
		public ErrorResponse(String code, String message) {
			this.code = code;
			this.message = message;
		}
	}
}
