// Stand-in for the app's backend: the in-memory data of the replacement server (users, tasks, tags, chats, ratings, files).
package server;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Everything the server knows, kept for the life of the process. The collections are public so
 * that test code can read them or add rows; the server locks on the store while it handles a
 * call, so code that changes several rows at once while the server runs can do the same.
 */
public class Store {
    public final List<User> users = new CopyOnWriteArrayList<>();
    public final List<Task> tasks = new CopyOnWriteArrayList<>();
    /** Portfolio items (POST /user/profile), shaped like tasks and numbered with them. */
    public final List<Task> portfolios = new CopyOnWriteArrayList<>();
    public final List<Tag> tags = new CopyOnWriteArrayList<>();
    public final List<Relation> relations = new CopyOnWriteArrayList<>();
    public final List<TaskImage> images = new CopyOnWriteArrayList<>();
    public final List<Favorite> favorites = new CopyOnWriteArrayList<>();
    public final List<TaskReport> taskReports = new CopyOnWriteArrayList<>();
    public final List<Reference> references = new CopyOnWriteArrayList<>();
    public final List<Report> reports = new CopyOnWriteArrayList<>();
    public final List<Rating> ratings = new CopyOnWriteArrayList<>();
    public final List<AppFeedback> appFeedbacks = new CopyOnWriteArrayList<>();
    public final List<Room> rooms = new CopyOnWriteArrayList<>();
    public final List<Chat> chats = new CopyOnWriteArrayList<>();
    public final List<Notification> notifications = new CopyOnWriteArrayList<>();
    public final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();
    public final List<Order> orders = new CopyOnWriteArrayList<>();
    /** Uploaded files and their thumbnails by file name, as served under /files/. */
    public final Map<String, StoredFile> files = new ConcurrentHashMap<>();

    private final Map<String, Integer> sequences = new HashMap<>();

    public static class User {
        public int id;
        /** Sign-in identity: the phone number or WeChat openid, with login_type 1 phone, 0 WeChat. */
        public String openId = "";
        public int loginType;
        public String appId = "";
        public String name = "";
        public String email = "";
        public String username = "";
        public String phone = "";
        public String wechatId = "";
        public String bio = "";
        public String job = "";
        /** 0 none, 1 male, 2 female. */
        public int gender;
        public Date birthday;
        public String locationEn = "";
        public String locationZh = "";
        public String country = "";
        public String state = "";
        public String city = "";
        public String logo = "";
        public String logoThumb = "";
        public String apiToken = "";
        public String rememberToken = "";
        public int verified;
        public int active = 1;
        public Date createdAt = new Date();
        public Date updatedAt = new Date();
        public int profileAdded;
        public String imei = "";
        public String deviceModel = "";
        /** Not 0: the app refuses the sign-in. */
        public int isBlocked;
        /** 0 individual, otherwise company. */
        public int type;
        /** Subscription end; a later moment than now makes the user subscribed. */
        public Date expire = new Date();
    }

    public static class Task {
        public int id;
        public int userId;
        public String title = "";
        public String content = "";
        public Date expiredAt;
        public Date createdAt = new Date();
        public Date updatedAt = new Date();
        public String imei = "";
        public String deviceModel = "";
    }

    public static class Tag {
        public int id;
        public String tag = "";
        /** "#" or "A".."Z", from the tag's first letter. */
        public String section = "#";
        public Date createdAt = new Date();
    }

    public static class Relation {
        public int id;
        public int taskId;
        public int tagId;
        public int synId;
        /** 0 request tag, 1 service tag. */
        public int isService;
    }

    public static class TaskImage {
        public int id;
        public int taskId;
        public String url = "";
        public String thumbUrl = "";
    }

    public static class Favorite {
        public int id;
        public int userId;
        public int taskId;
        public String favorite = "L";
        public Date createdAt = new Date();
    }

    /** A report about a task (/taskreport). */
    public static class TaskReport {
        public int id;
        public int taskId;
        public int userId;
        public int posterId;
        public String content = "";
        public String imei = "";
        public String deviceModel = "";
        public Date createdAt = new Date();
    }

    /** A view of a task (/task/reference). */
    public static class Reference {
        public int id;
        public int userId;
        public int taskId;
        public Date createdAt = new Date();
    }

    /** A report or comment about a user (/report). */
    public static class Report {
        public int id;
        public int userId;
        public int targetId;
        public int type;
        public String reason = "";
        public String imei = "";
        public String deviceModel = "";
        public Date createdAt = new Date();
    }

    /** One rating of userId by feedbackUser. */
    public static class Rating {
        public int id;
        public int userId;
        public int feedbackUser;
        public double feedback;
        public String note = "";
        public Date createdAt = new Date();
        public Date updatedAt = new Date();
    }

    public static class AppFeedback {
        public int id;
        public int userId;
        public String content = "";
        /** Flat url, thumb, url, thumb… as sent. */
        public List<String> images = new ArrayList<>();
        public String contact = "";
        public String imei = "";
        public String deviceModel = "";
        public Date createdAt = new Date();
    }

    /** The chat room of two users; user1 holds the lower id. */
    public static class Room {
        public int id;
        public int user1;
        public int user2;
        public int user1Unread;
        public int user2Unread;
        public Date createdAt = new Date();
        public Date updatedAt = new Date();
    }

    public static class Chat {
        public int id;
        public int roomId;
        public int sender;
        public int receiver;
        public String message = "";
        public String details = "";
        /** "T" text, "E" emoji, "I" image. */
        public String type = "T";
        public Date createdAt = new Date();
        /** Users who cleared this message from their view (/chat/clear). */
        public Set<Integer> hiddenFor = ConcurrentHashMap.newKeySet();
    }

    public static class Notification {
        public int id;
        /** 0: for every user. */
        public int userId;
        public String title = "";
        public String content = "";
        public Date createdAt = new Date();
    }

    public static class Subscription {
        public int id;
        public int userId;
        /** 0 monthly, 1 yearly. */
        public int type;
        public int amount;
        public String platform = "android";
        public Date createdAt = new Date();
    }

    /** A payment order from /subscription/purchase. Nothing in the server marks it paid. */
    public static class Order {
        public int id;
        public int userId;
        public int type;
        public int amount;
        public String platform = "";
        public String prepayId = "";
        public boolean paid;
        public Date createdAt = new Date();
    }

    public static class StoredFile {
        public String name;
        public String contentType;
        public byte[] bytes;
    }

    /** The next id of a kind ("user", "task", "tag", …), from 1. */
    public synchronized int nextId(String kind) {
        int id = sequences.getOrDefault(kind, 0) + 1;
        sequences.put(kind, id);
        return id;
    }

    public static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** Adds a user with an api_token; their subscription ends at once (expire = sign-up). */
    public User addUser(String name) {
        User user = new User();
        user.id = nextId("user");
        user.name = name;
        user.apiToken = newToken();
        user.expire = user.createdAt;
        users.add(user);
        return user;
    }

    /** Adds a task with its tags (found or created by text); a null expiredAt means 90 days on. */
    public Task addTask(int userId, String title, String content, List<String> requestTags,
                        List<String> serviceTags, Date expiredAt) {
        Task task = new Task();
        task.id = nextId("task");
        task.userId = userId;
        task.title = title;
        task.content = content;
        task.expiredAt = (expiredAt != null) ? expiredAt : new Date(System.currentTimeMillis() + 90L * 24 * 3600 * 1000);
        tasks.add(task);
        setTags(task.id, requestTags, serviceTags);
        return task;
    }

    public Notification addNotification(int userId, String title, String content) {
        Notification notification = new Notification();
        notification.id = nextId("notification");
        notification.userId = userId;
        notification.title = title;
        notification.content = content;
        notifications.add(notification);
        return notification;
    }

    public Subscription addSubscription(int userId, int type, int amount) {
        Subscription subscription = new Subscription();
        subscription.id = nextId("subscription");
        subscription.userId = userId;
        subscription.type = type;
        subscription.amount = amount;
        subscriptions.add(subscription);
        return subscription;
    }

    public User user(int id) {
        for (User user : users) {
            if (user.id == id) return user;
        }
        return null;
    }

    public User userByToken(String token) {
        for (User user : users) {
            if (user.apiToken.equals(token)) return user;
        }
        return null;
    }

    public Task task(int id) {
        for (Task task : tasks) {
            if (task.id == id) return task;
        }
        return null;
    }

    public Tag tag(int id) {
        for (Tag tag : tags) {
            if (tag.id == id) return tag;
        }
        return null;
    }

    /** The tag with this text (trimmed), created when missing. */
    public Tag tag(String text) {
        String trimmed = text.trim();
        for (Tag tag : tags) {
            if (tag.tag.equals(trimmed)) return tag;
        }
        Tag tag = new Tag();
        tag.id = nextId("tag");
        tag.tag = trimmed;
        tag.section = sectionOf(trimmed);
        tags.add(tag);
        return tag;
    }

    public static String sectionOf(String text) {
        if (text.isEmpty()) return "#";
        char first = Character.toUpperCase(text.charAt(0));
        return (first >= 'A' && first <= 'Z') ? String.valueOf(first) : "#";
    }

    /** Replaces the task's (or portfolio item's) request and service relations. */
    public void setTags(int taskId, List<String> requestTags, List<String> serviceTags) {
        relations.removeIf(r -> r.taskId == taskId);
        addRelations(taskId, requestTags, 0);
        addRelations(taskId, serviceTags, 1);
    }

    private void addRelations(int taskId, List<String> texts, int isService) {
        if (texts == null) return;
        Set<Integer> added = new HashSet<>();
        for (String text : texts) {
            if (text == null || text.trim().isEmpty()) continue;
            Tag tag = tag(text);
            if (!added.add(tag.id)) continue;
            Relation relation = new Relation();
            relation.id = nextId("relation");
            relation.taskId = taskId;
            relation.tagId = tag.id;
            relation.isService = isService;
            relations.add(relation);
        }
    }

    /** Replaces the task's images with the flat url, thumb, url, thumb… list. */
    public void setImages(int taskId, List<String> flat) {
        images.removeIf(i -> i.taskId == taskId);
        for (int i = 0; i + 1 < flat.size(); i += 2) {
            TaskImage image = new TaskImage();
            image.id = nextId("image");
            image.taskId = taskId;
            image.url = flat.get(i);
            image.thumbUrl = flat.get(i + 1);
            images.add(image);
        }
    }

    public List<Relation> relationsOf(int taskId) {
        List<Relation> list = new ArrayList<>();
        for (Relation relation : relations) {
            if (relation.taskId == taskId) list.add(relation);
        }
        return list;
    }

    /** Tag ids of the task's request (isService 0) or service (1) relations. */
    public Set<Integer> tagIds(int taskId, int isService) {
        Set<Integer> ids = new HashSet<>();
        for (Relation relation : relations) {
            if (relation.taskId == taskId && relation.isService == isService) ids.add(relation.tagId);
        }
        return ids;
    }

    /** Removes the task and everything hanging on it. */
    public void removeTask(int taskId) {
        tasks.removeIf(t -> t.id == taskId);
        portfolios.removeIf(t -> t.id == taskId);
        relations.removeIf(r -> r.taskId == taskId);
        images.removeIf(i -> i.taskId == taskId);
        favorites.removeIf(f -> f.taskId == taskId);
        references.removeIf(r -> r.taskId == taskId);
        taskReports.removeIf(r -> r.taskId == taskId);
    }

    /** Removes the user with their tasks, favorites, ratings, rooms and chats, reports and orders. */
    public void removeUser(int userId) {
        List<Integer> ownTasks = new ArrayList<>();
        for (Task task : tasks) {
            if (task.userId == userId) ownTasks.add(task.id);
        }
        for (Task task : portfolios) {
            if (task.userId == userId) ownTasks.add(task.id);
        }
        for (int taskId : ownTasks) {
            removeTask(taskId);
        }
        users.removeIf(u -> u.id == userId);
        favorites.removeIf(f -> f.userId == userId);
        references.removeIf(r -> r.userId == userId);
        taskReports.removeIf(r -> r.userId == userId);
        reports.removeIf(r -> r.userId == userId || r.targetId == userId);
        ratings.removeIf(r -> r.userId == userId || r.feedbackUser == userId);
        appFeedbacks.removeIf(f -> f.userId == userId);
        List<Integer> ownRooms = new ArrayList<>();
        for (Room room : rooms) {
            if (room.user1 == userId || room.user2 == userId) ownRooms.add(room.id);
        }
        rooms.removeIf(r -> ownRooms.contains(r.id));
        chats.removeIf(c -> ownRooms.contains(c.roomId));
        notifications.removeIf(n -> n.userId == userId);
        subscriptions.removeIf(s -> s.userId == userId);
        orders.removeIf(o -> o.userId == userId);
    }

    public Room room(int id) {
        for (Room room : rooms) {
            if (room.id == id) return room;
        }
        return null;
    }

    /** The room of the two users, or null. */
    public Room room(int userA, int userB) {
        int user1 = Math.min(userA, userB);
        int user2 = Math.max(userA, userB);
        for (Room room : rooms) {
            if (room.user1 == user1 && room.user2 == user2) return room;
        }
        return null;
    }

    public Room roomOrCreate(int userA, int userB) {
        Room room = room(userA, userB);
        if (room != null) return room;
        room = new Room();
        room.id = nextId("room");
        room.user1 = Math.min(userA, userB);
        room.user2 = Math.max(userA, userB);
        rooms.add(room);
        return room;
    }

    public Chat chat(int id) {
        for (Chat chat : chats) {
            if (chat.id == id) return chat;
        }
        return null;
    }
}
