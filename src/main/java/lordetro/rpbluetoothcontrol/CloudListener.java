/*
 * Declares the callbacks through which results of cloud requests are handed back to whoever
 * implements it. Most methods named ...Response receive an int first argument, named state or
 * serversID, followed by the RestReply and the ids or objects the request concerned. Methods named
 * ...Callback instead usually receive the affected object or id plus flags such as isNew or
 * isDeletedOnServer. As an interface without default methods, every implementer must supply all of
 * them.
 */
package lordetro.rpbluetoothcontrol;

import java.io.File;
import java.util.ArrayList;

public interface CloudListener {
    /**
     * Symbol responses carry the svg object id alongside the reply; the plan responses below carry
     * both a plan and a floor object id.
     */
    void getSymbolResponse(int state, RestReply rxReply, int svgObjectID);

    void postSymbolResponse(int state, RestReply rxReply, int svgObjectID);

    void postBuildingResponse(int state, RestReply rxReply, int buildingID);

    void getPlanResponse(int state, RestReply rxReply, int planObjectID, int floorObjectID);

    void postPlanResponse(int state, RestReply rxReply, int planObjectID, int floorObjectID);

    void getFloorPlanResponse(int state, RestReply rxReply, int planObjectID, int floorObjectID);

    /**
     * Ticket responses pass the CloudTicket entry itself rather than an id.
     */
    void getTicketResponse(int state, RestReply rxReply, CloudTicket ticketEntry);

    void postTicketResponse(int state, RestReply rxReply, CloudTicket ticketEntry);

    void putTicketResponse(int state, RestReply rxReply, CloudTicket ticketEntry);

    /**
     * Unlike the other responses, these two receive only a response string, with no state code or
     * RestReply.
     */
    void getCommandsRes(String response);

    void getCommandRes(String response);

    void putGroupResponse(int state, RestReply rxReply, int groupID, int nodeID);

    void getStatusFlagsResponse(int state, RestReply rxReply, int nodeID);

    void getStatusFlagResponse(int state, RestReply rxReply, StatusFlag flag);

    void postStatusFlagResponse(int state, RestReply rxReply, StatusFlag flag);

    void putStatusFlagResponse(int state, RestReply rxReply, StatusFlag flag);

    void getTicketsResponse(int state, RestReply rxReply, int projectID);

    void postEventResponse(int state, RestReply rxReply, CloudEvent cloudEvent);

    /**
     * Several of the following responses, for buildings, floors, projects, lights, users, terms
     * and groups, name their first int serversID instead of state.
     */
    void putBuildingResponse(int serversID, RestReply rxReply, int buildingObjectID);

    void postFloorResponse(int serversID, RestReply rxReply, int floorObjectID, int buildingObjectID);

    void putFloorResponse(int serversID, RestReply rxReply, int floorObjectID, int buildingObjectID);

    /**
     * These two take the PDF File first and the reply second, with no int code.
     */
    void postStatusEntryBookResponse(File pdfFile, RestReply rxReply);

    void postLogbookPdfResponse(File pdfFile, RestReply rxReply);

    void postProjectResponse(int serversID, RestReply rxReply, int localObjectID);

    void putProjectResponse(int serversID, RestReply rxReply, int localObjectID);

    void postProjectNodeResponse(int serversID, RestReply rxReply, int localObjectID, int nodeOldID);

    void postLightResponse(int serversID, RestReply rxReply, int localObjectID);

    void putLightResponse(int serversID, RestReply rxReply, int localObjectID);

    void putLightConfigResponse(int serversID, RestReply rxReply, int localObjectID);

    void postLightConfigResponse(int serversID, RestReply rxReply, int localObjectID);

    void getUserResponse(int serversID, RestReply rxReply);

    void getTermsResponse(int serversID, RestReply rxReply, boolean terms);

    void putTermsResponse(int serversID, RestReply rxReply, boolean termsUID, boolean signature, int termsVersion);

    void getProjectsResponse(int serversID, RestReply rxReply);

    void getProjectResponse(int serversID, RestReply rxReply, int projectID);

    void getProjectStatusFlagsResponse(int serversID, RestReply rxReply, int projectID);

    void getLightsResponse(int serversID, RestReply rxReply);

    void getLightResponse(int serversID, RestReply rxReply, int lightID);

    /**
     * getBuildingsResponse hands over a list of RPObject entries, and getBuildingResponse a single
     * entry together with its local object id.
     */
    void getBuildingsResponse(int serversID, RestReply rxReply, ArrayList<RPObject> buildingsList);

    void getBuildingResponse(int serversID, RestReply rxReply, int localObjectID, RPObject buildingEntry);

    void getAllFloorPlansResponse(int serversID, RestReply rxReply);

    void getFloorPlansResponse(int serversID, RestReply rxReply, int floorObjectID);

    void getGroupResponse(int serversID, RestReply rxReply, int objectID);

    void updatePermissionUsageResponse(int serversID, RestReply rxReply, String permissionString);

    /**
     * Takes no arguments, unlike every other method here.
     */
    void longPollDisconnected();

    void deletePlanResponse(int state, RestReply rxReply, ObjectPlan objectPlan);

    void putPermissionsResponse(int state, RestReply rxReply, String permissionString);

    void delNCResponse(int state, RestReply rxReply, int nodeID, int groupID, int objectID);

    void deleteLightResponse(int state, RestReply rxReply, int objectID);

    void deleteBuildingResponse(int state, RestReply rxReply, int objectID);

    void deleteProjectResponse(int state, RestReply rxReply, int objectID);

    void deleteProjectNodeResponse(int state, RestReply rxReply, int objectID, int nodeID);

    /**
     * Command lease and finish responses pass the CloudCommand itself, as the logging entry
     * response passes its CloudLoggingEntry.
     */
    void leaseCommandResponse(int state, RestReply rxReply, CloudCommand command);

    void finishCommandResponse(int state, RestReply rxReply, CloudCommand command);

    void postLoggingEntryResponse(int state, RestReply rxReply, CloudLoggingEntry cloudLoggingEntry);

    /**
     * The ...Callback methods report the outcome for one item. Upload callbacks get an isNew flag,
     * while the delete, lease, finish, logging and permission-update callbacks get
     * isDeletedOnServer.
     */
    void uploadStatusCallback(int objectID, boolean isNew);

    void finishCommandCallback(CloudCommand command, boolean isDeletedOnServer);

    void leaseCommandCallback(CloudCommand newCommand, boolean isDeletedOnServer);

    void deletePlanCallback(ObjectPlan objectPlan, boolean isDeletedOnServer);

    void deleteProjectCallback(int objectID, boolean isDeletedOnServer);

    void postLoggingEntryCallback(CloudLoggingEntry cloudLoggingEntry, boolean isDeletedOnServer);

    void uploadPlanCallback(int objectID, boolean isNew);

    void updatePermissionsCallback(String permissions, boolean isDeletedOnServer);

    void uploadProjectCallback(int objectID, boolean isNew);

    /**
     * The floor upload callback also receives remoteParentID alongside the local object id.
     */
    void uploadFloorCallback(int objectID, int remoteParentID, boolean isNew);

    void uploadNodeConfigCallback(int objectID, boolean isNew);

    void uploadTicketCallback(CloudTicket ticket, boolean isNew);

    void uploadEventCallback(CloudEvent cloudEvent, boolean isNew);

    void uploadStatusFlagCallback(StatusFlag status, boolean isNew);

    void uploadProjectOnlyCallback(int objectID, boolean isNew);

    /**
     * These four upload callbacks add a second flag, isNewTC, next to isNew.
     */
    void uploadProjectNodeCallback(int objectID, boolean isNew, boolean isNewTC);

    void uploadObjectCallback(int objectID, boolean isNew, boolean isNewTC);

    void uploadNodeCallback(int objectID, boolean isNew, boolean isNewTC);

    void uploadBuildingCallback(int objectID, boolean isNew, boolean isNewTC);

    void uploadTermsCallback(boolean isTerm, boolean isNew);

    void uploadPermissionsCallback(String permissions, boolean isNew);

    void uploadSymbolCallback(int objectID, boolean isNew);
}
