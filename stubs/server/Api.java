// Stand-in for the app's backend: the replacement server's API calls (users, tasks, tags, chat, ratings, billing).
package server;

import com.jaldeza.chuanmai.common.Config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Answers every path under Config.API_ENDPOINT except /upload. Each call runs while holding the
 * store's lock. Replies carry "result"; failures carry "detail" too ("not_exist" for a missing
 * row, "unauthorized" when no requester could be found).
 */
public class Api {
    /** Tasks whose expiry falls within this many days count as expiring in /notification/list. */
    static final int EXPIRING_DAYS = 7;
    /** Tags loaded past the anchor in /tag/tagWithIndex, and tags kept on its other side. */
    static final int TAG_WINDOW = 30;
    static final int TAG_BACK = 10;
    static final long DAY = 24L * 3600 * 1000;

    private final Store store;

    Api(Store store) {
        this.store = store;
    }

    /** A reply: HTTP status and JSON object. */
    static class Reply {
        final int status;
        final Map<String, Object> body;

        Reply(int status, Map<String, Object> body) {
            this.status = status;
            this.body = body;
        }
    }

    static Reply ok(Object... keysAndValues) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("result", true);
        body.putAll(Json.obj(keysAndValues));
        return new Reply(200, body);
    }

    static Reply fail(int status, String detail) {
        return new Reply(status, Json.obj("result", false, "detail", detail));
    }

    static Reply notExist() {
        return fail(404, "not_exist");
    }

    static Reply unauthorized() {
        return fail(401, "unauthorized");
    }

    Reply handle(Request req) {
        synchronized (store) {
            boolean post = req.method.equals("POST");
            switch (req.path) {
                case "/user/info": return post ? signIn(req) : userInfo(req);
                case "/user/update": return updateUser(req);
                case "/user/delete": return deleteUser(req);
                case "/user/refInfo": return refInfo(req);
                case "/user/profile": return post ? saveProfile(req) : profile(req);
                case "/user/matchedProfile": return matchedUsers(req);
                case "/task/matchedProfile": return profileTasks(req);
                case "/report": return report(req);

                case "/task/create": return createTask(req);
                case "/task/update": return updateTask(req);
                case "/task/all": return allTasks(req);
                case "/task/favorite": return post ? toggleFavorite(req) : favoriteTasks(req);
                case "/task/filter": return filterTasks(req);
                case "/task/mine": return myTasks(req);
                case "/task/tag": return tagTasks(req);
                case "/task/info": return taskInfo(req);
                case "/task/reference": return addReference(req);
                case "/task/matches": return matches(req);
                case "/task/action": return taskAction(req);
                case "/taskreport": return reportTask(req);

                case "/tag/keys": return tagKeys(req);
                case "/tag/tagWithIndex": return tagWindow(req);

                case "/chat/users": return chatUsers(req);
                case "/chat/history": return chatHistory(req);
                case "/chat/unread": return chatUnread(req);
                case "/chat/remove": return chatRemove(req);
                case "/chat/clear": return chatClear(req);

                case "/notification/list": return notifications(req);
                case "/feedback/list": return feedbackList(req);
                case "/feedback/action": return feedbackAction(req);
                case "/feedback/appfeedback": return appFeedback(req);
                case "/subscription/list": return subscriptions(req);
                case "/subscription/purchase": return purchase(req);
                case "/subscription/purchased_premium": return purchasedPremium(req);
                default: return fail(404, "unknown_path");
            }
        }
    }

    // ---- users

    private Reply signIn(Request req) {
        String openId = req.str("open_id");
        int loginType = req.integer("login_type", 0);
        Store.User user = null;
        for (Store.User u : store.users) {
            if (u.openId.equals(openId) && u.loginType == loginType) {
                user = u;
                break;
            }
        }
        if (user == null) {
            // A new random nickname comes with every sign-in; it names the user only once.
            user = store.addUser(req.str("nickname"));
            user.openId = openId;
            user.loginType = loginType;
            user.appId = req.str("app_id");
            user.logo = req.str("headimgurl");
            user.logoThumb = req.str("headimgurl");
            user.gender = req.integer("sex", 0);
            user.phone = req.str("phone");
            user.country = req.str("country");
            user.state = req.str("province");
            user.city = req.str("city");
        }
        if (req.has("imei")) user.imei = req.str("imei");
        if (req.has("device_model")) user.deviceModel = req.str("device_model");
        if (user.apiToken.isEmpty()) user.apiToken = Store.newToken();
        return ok("info", userJson(user, true), "expire", user.expire);
    }

    private Reply userInfo(Request req) {
        Store.User user = store.user(req.integer("user", 0));
        if (user == null) return notExist();
        return ok("user", userJson(user, true));
    }

    private Reply updateUser(Request req) {
        Store.User user = store.user(req.integer("id", idOf(req.requester)));
        if (user == null) return notExist();
        if (req.has("name")) user.name = req.str("name");
        if (req.has("email")) user.email = req.str("email");
        if (req.has("username")) user.username = req.str("username");
        if (req.has("phone")) user.phone = req.str("phone");
        if (req.has("wechat_id")) user.wechatId = req.str("wechat_id");
        if (req.has("bio")) user.bio = req.str("bio");
        if (req.has("job")) user.job = req.str("job");
        if (req.has("gender")) user.gender = req.integer("gender", user.gender);
        if (req.has("birthday")) user.birthday = req.date("birthday");
        if (req.has("location_en")) user.locationEn = req.str("location_en");
        if (req.has("location_zh")) user.locationZh = req.str("location_zh");
        if (req.has("country")) user.country = req.str("country");
        if (req.has("state")) user.state = req.str("state");
        if (req.has("city")) user.city = req.str("city");
        if (req.has("logo")) user.logo = req.str("logo");
        if (req.has("logo_thumb")) user.logoThumb = req.str("logo_thumb");
        if (req.has("profile_added")) user.profileAdded = req.integer("profile_added", user.profileAdded);
        if (req.has("type")) user.type = req.integer("type", user.type);
        if (req.has("imei")) user.imei = req.str("imei");
        if (req.has("device_model")) user.deviceModel = req.str("device_model");
        user.updatedAt = new Date();
        return ok("user", userJson(user, true));
    }

    /** The app clears its token before this call, so the user comes from "user". */
    private Reply deleteUser(Request req) {
        Store.User user = store.user(req.integer("user", idOf(req.requester)));
        if (user == null) return notExist();
        store.removeUser(user.id);
        return ok();
    }

    private Reply refInfo(Request req) {
        Store.User user = store.user(req.integer("user", idOf(req.requester)));
        if (user == null) return notExist();
        int tasks = 0;
        for (Store.Task task : store.tasks) {
            if (task.userId == user.id) tasks++;
        }
        Store.Rating own = (req.requester == null) ? null : rating(user.id, req.requester.id);
        return ok("user", userJson(user, false),
                "feedback", (own != null) ? ratingJson(own) : new LinkedHashMap<>(),
                "summary", ratingSummary(user.id),
                "tasks", tasks);
    }

    /** The user's latest portfolio item, shaped like a task, with its tags. */
    private Reply profile(Request req) {
        Store.User user = store.user(req.integer("user", idOf(req.requester)));
        if (user == null) return notExist();
        Store.Task item = portfolioOf(user.id);
        Map<String, Object> profile;
        List<Object> tags = new ArrayList<>();
        if (item != null) {
            profile = taskJson(item, req.requester);
            for (Store.Relation relation : store.relationsOf(item.id)) {
                Store.Tag tag = store.tag(relation.tagId);
                if (tag != null) tags.add(tagJson(tag));
            }
        } else {
            Store.Task empty = new Store.Task();
            empty.userId = user.id;
            profile = taskJson(empty, req.requester);
        }
        profile.put("tags", tags);
        return ok("profile", profile);
    }

    /**
     * POST /user/profile: saves the requester's one portfolio item with the task fields. The app
     * sends update with id 0 while the slot is still empty, so either action fills the same slot.
     */
    private Reply saveProfile(Request req) {
        if (req.requester == null) return unauthorized();
        Store.Task item = portfolioOf(req.requester.id);
        if (item == null) {
            item = new Store.Task();
            item.id = store.nextId("task");
            item.userId = req.requester.id;
            store.portfolios.add(item);
        }
        saveTask(item, req);
        return ok("detail", taskJson(item, req.requester));
    }

    /** The user's portfolio item (the latest, should there be more), or null. */
    private Store.Task portfolioOf(int userId) {
        Store.Task item = null;
        for (Store.Task portfolio : store.portfolios) {
            if (portfolio.userId == userId && (item == null || portfolio.id > item.id)) item = portfolio;
        }
        return item;
    }

    /** Other users having a current task that matches a current task of this user. */
    private Reply matchedUsers(Request req) {
        Store.User user = store.user(req.integer("user", idOf(req.requester)));
        if (user == null) return notExist();
        Set<Integer> matched = new HashSet<>();
        for (Store.Task own : current(tasksOf(user.id))) {
            for (Store.Task other : matchingTasks(own, true)) matched.add(other.userId);
            for (Store.Task other : matchingTasks(own, false)) matched.add(other.userId);
        }
        List<Object> list = new ArrayList<>();
        for (Store.User other : store.users) {
            if (matched.contains(other.id)) list.add(userJson(other, false));
        }
        return ok("list", list);
    }

    /** The user's current tasks: those with service tags under "service", the others under "request". */
    private Reply profileTasks(Request req) {
        Store.User user = store.user(req.integer("user", idOf(req.requester)));
        if (user == null) return notExist();
        List<Object> service = new ArrayList<>();
        List<Object> request = new ArrayList<>();
        for (Store.Task task : newestFirst(current(tasksOf(user.id)))) {
            if (!store.tagIds(task.id, 1).isEmpty()) service.add(taskJson(task, req.requester));
            else request.add(taskJson(task, req.requester));
        }
        return ok("service", service, "request", request);
    }

    private Reply report(Request req) {
        if (req.requester == null) return unauthorized();
        Store.User target = store.user(req.integer("id", 0));
        if (target == null) return notExist();
        Store.Report report = new Store.Report();
        report.id = store.nextId("report");
        report.userId = req.requester.id;
        report.targetId = target.id;
        report.type = req.integer("type", 0);
        report.reason = req.str("reason");
        report.imei = req.str("imei");
        report.deviceModel = req.str("device_model");
        store.reports.add(report);
        return ok("report", Json.obj("id", report.id, "user_id", report.userId, "target_id", report.targetId,
                "type", report.type, "reason", report.reason, "created_at", report.createdAt));
    }

    // ---- tasks

    private Reply createTask(Request req) {
        if (req.requester == null) return unauthorized();
        Store.Task task = new Store.Task();
        task.id = store.nextId("task");
        task.userId = req.requester.id;
        saveTask(task, req);
        store.tasks.add(task);
        return ok("detail", taskJson(task, req.requester));
    }

    private Reply updateTask(Request req) {
        Store.Task task = store.task(req.integer("id", 0));
        if (task == null) return notExist();
        saveTask(task, req);
        return ok("detail", taskJson(task, req.requester));
    }

    /** Fields, tags and images of a create or update; the lists replace the old sets. */
    private void saveTask(Store.Task task, Request req) {
        if (req.has("title")) task.title = req.str("title");
        if (req.has("content")) task.content = req.str("content");
        store.setTags(task.id, req.list("request_tags"), req.list("service_tags"));
        store.setImages(task.id, req.list("images"));
        Date expiredAt = req.date("expired_at");
        if (expiredAt != null) {
            task.expiredAt = expiredAt;
        } else if (task.expiredAt == null) {
            task.expiredAt = new Date(System.currentTimeMillis() + 90 * DAY);
        }
        if (req.has("imei")) task.imei = req.str("imei");
        if (req.has("device_model")) task.deviceModel = req.str("device_model");
        task.updatedAt = new Date();
    }

    private Reply allTasks(Request req) {
        List<Store.Task> list = browse(current(store.tasks), req);
        return ok("list", taskList(page(newestFirst(list), req), req.requester));
    }

    private Reply favoriteTasks(Request req) {
        List<Store.Task> list = new ArrayList<>();
        if (req.requester != null) {
            List<Store.Favorite> favorites = new ArrayList<>();
            for (Store.Favorite favorite : store.favorites) {
                if (favorite.userId == req.requester.id) favorites.add(favorite);
            }
            favorites.sort(Comparator.comparing((Store.Favorite f) -> f.createdAt)
                    .thenComparingInt(f -> f.id).reversed());
            for (Store.Favorite favorite : favorites) {
                Store.Task task = store.task(favorite.taskId);
                if (task != null) list.add(task);
            }
        }
        return ok("list", taskList(page(browse(list, req), req), req.requester));
    }

    private Reply toggleFavorite(Request req) {
        if (req.requester == null) return unauthorized();
        Store.Task task = store.task(req.integer("task", 0));
        if (task == null) return notExist();
        int userId = req.requester.id;
        boolean removed = store.favorites.removeIf(f -> f.userId == userId && f.taskId == task.id);
        if (!removed) {
            Store.Favorite favorite = new Store.Favorite();
            favorite.id = store.nextId("favorite");
            favorite.userId = userId;
            favorite.taskId = task.id;
            store.favorites.add(favorite);
        }
        return ok("favorite", !removed);
    }

    /** Tasks having any of r_tags as request tags or any of s_tags as service tags. */
    private Reply filterTasks(Request req) {
        Set<Integer> requestIds = existingTagIds(req.list("r_tags"));
        Set<Integer> serviceIds = existingTagIds(req.list("s_tags"));
        List<Store.Task> list = new ArrayList<>();
        for (Store.Task task : current(store.tasks)) {
            if (meets(store.tagIds(task.id, 0), requestIds) || meets(store.tagIds(task.id, 1), serviceIds)) {
                list.add(task);
            }
        }
        return ok("list", taskList(page(newestFirst(browse(list, req)), req), req.requester));
    }

    /** type 0: own tasks not yet expired; 1: expired ones. */
    private Reply myTasks(Request req) {
        if (req.requester == null) return unauthorized();
        List<Store.Task> own = tasksOf(req.requester.id);
        List<Store.Task> list = (req.integer("type", 0) == 1) ? expired(own) : current(own);
        return ok("list", taskList(page(newestFirst(list), req), req.requester));
    }

    /** tag_type 0: tasks with the tag on either side; 1: as a request tag; 2: as a service tag. */
    private Reply tagTasks(Request req) {
        Store.Tag tag = store.tag(req.integer("tag", 0));
        if (tag == null) return notExist();
        int tagType = req.integer("tag_type", 0);
        Set<Integer> taskIds = new HashSet<>();
        for (Store.Relation relation : store.relations) {
            if (relation.tagId != tag.id) continue;
            if (tagType == 0 || (tagType == 1 && relation.isService == 0) || (tagType == 2 && relation.isService == 1)) {
                taskIds.add(relation.taskId);
            }
        }
        List<Store.Task> list = new ArrayList<>();
        for (Store.Task task : current(store.tasks)) {
            if (taskIds.contains(task.id)) list.add(task);
        }
        return ok("list", taskList(page(newestFirst(list), req), req.requester));
    }

    /** detail.count is the number of views recorded by /task/reference. */
    private Reply taskInfo(Request req) {
        Store.Task task = store.task(req.integer("task", 0));
        if (task == null) return notExist();
        return ok("detail", Json.obj("count", referenceCount(task.id)));
    }

    private Reply addReference(Request req) {
        Store.Task task = store.task(req.integer("task", 0));
        if (task == null) return notExist();
        Store.Reference reference = new Store.Reference();
        reference.id = store.nextId("reference");
        reference.userId = (req.requester != null) ? req.requester.id : req.integer("user", 0);
        reference.taskId = task.id;
        store.references.add(reference);
        return ok("count", referenceCount(task.id));
    }

    /**
     * Other users' current tasks: under "service" those whose service tags meet this task's request
     * tags, under "request" those whose request tags meet its service tags. page and count page
     * each list alike.
     */
    private Reply matches(Request req) {
        Store.Task task = store.task(req.integer("task", 0));
        if (task == null) return notExist();
        List<Store.Task> service = page(newestFirst(browse(matchingTasks(task, true), req)), req);
        List<Store.Task> request = page(newestFirst(browse(matchingTasks(task, false), req)), req);
        return ok("service", taskList(service, req.requester), "request", taskList(request, req.requester));
    }

    private Reply taskAction(Request req) {
        Store.Task task = store.task(req.integer("id", 0));
        if (task == null) return notExist();
        if (!req.str("action").equals("delete")) return fail(400, "unknown_action");
        store.removeTask(task.id);
        return ok();
    }

    private Reply reportTask(Request req) {
        if (req.requester == null) return unauthorized();
        Store.Task task = store.task(req.integer("task_id", 0));
        if (task == null) return notExist();
        Store.TaskReport report = new Store.TaskReport();
        report.id = store.nextId("taskreport");
        report.taskId = task.id;
        report.userId = req.requester.id;
        report.posterId = req.integer("poster_id", task.userId);
        report.content = req.str("content");
        report.imei = req.str("imei");
        report.deviceModel = req.str("device_model");
        store.taskReports.add(report);
        return ok("report", taskReportJson(report), "task", taskJson(task, req.requester));
    }

    // ---- tags

    /** Sections having tags in the tab, "#" first, then A..Z. */
    private Reply tagKeys(Request req) {
        List<Object> indexes = new ArrayList<>();
        String last = null;
        for (Store.Tag tag : tabTags(req.integer("currenttab", 0), "")) {
            if (!tag.section.equals(last)) {
                indexes.add(Json.obj("tag_section", tag.section));
                last = tag.section;
            }
        }
        return ok("indexes", indexes);
    }

    /**
     * A window of the tab's tags (matching search) in section order. With offset 0 it starts
     * TAG_BACK tags before the section's first tag and runs TAG_WINDOW past it; with an offset it
     * reaches TAG_WINDOW past the anchor tag in the direction asked (1 down, 0 up) and keeps TAG_BACK
     * on the other side. skip is the anchor's index in the list, reload whether more tags lie in
     * that direction. index is not needed: section says the same.
     */
    private Reply tagWindow(Request req) {
        List<Store.Tag> tags = tabTags(req.integer("currenttab", 0), req.str("search"));
        int direction = req.integer("direction", 1);
        int offset = req.integer("offset", 0);
        int n = tags.size();
        int anchor;
        int start;
        int end;
        if (offset == 0) {
            int rank = sectionRank(req.str("section"));
            anchor = n;
            for (int i = 0; i < n; i++) {
                if (sectionRank(tags.get(i).section) >= rank) {
                    anchor = i;
                    break;
                }
            }
            start = Math.max(0, anchor - TAG_BACK);
            end = Math.min(n, anchor + TAG_WINDOW);
        } else {
            anchor = -1;
            for (int i = 0; i < n; i++) {
                if (tags.get(i).id == offset) anchor = i;
            }
            if (anchor < 0) return notExist();
            if (direction == 1) {
                start = Math.max(0, anchor - TAG_BACK);
                end = Math.min(n, anchor + 1 + TAG_WINDOW);
            } else {
                start = Math.max(0, anchor - TAG_WINDOW);
                end = Math.min(n, anchor + 1 + TAG_BACK);
            }
        }
        start = Math.min(start, end);
        List<Object> list = new ArrayList<>();
        for (Store.Tag tag : tags.subList(start, end)) {
            list.add(tagJson(tag));
        }
        boolean reload = (direction == 1) ? end < n : start > 0;
        return ok("list", list, "reload", reload, "skip", Math.max(0, Math.min(anchor, end) - start));
    }

    /** Tab 0 every tag, 1 tags used as request tags, 2 as service tags; sorted by section and text. */
    private List<Store.Tag> tabTags(int tab, String search) {
        Set<Integer> used = new HashSet<>();
        if (tab != 0) {
            for (Store.Relation relation : store.relations) {
                if (relation.isService == (tab == 2 ? 1 : 0) && store.task(relation.taskId) != null) {
                    used.add(relation.tagId);
                }
            }
        }
        String needle = search.trim().toLowerCase(Locale.ROOT);
        List<Store.Tag> list = new ArrayList<>();
        for (Store.Tag tag : store.tags) {
            if (tab != 0 && !used.contains(tag.id)) continue;
            if (!needle.isEmpty() && !tag.tag.toLowerCase(Locale.ROOT).contains(needle)) continue;
            list.add(tag);
        }
        list.sort(Comparator.comparingInt((Store.Tag t) -> sectionRank(t.section))
                .thenComparing(t -> t.tag, String.CASE_INSENSITIVE_ORDER)
                .thenComparingInt(t -> t.id));
        return list;
    }

    /** "#" 0, "A".."Z" 1..26. */
    private static int sectionRank(String section) {
        if (section.isEmpty()) return 0;
        char c = Character.toUpperCase(section.charAt(0));
        return (c >= 'A' && c <= 'Z') ? c - 'A' + 1 : 0;
    }

    // ---- chat

    /** The requester's chat partners with the last message they can see, latest first. */
    private Reply chatUsers(Request req) {
        if (req.requester == null) return unauthorized();
        int me = req.requester.id;
        List<Object[]> rows = new ArrayList<>();
        for (Store.Room room : store.rooms) {
            if (room.user1 != me && room.user2 != me) continue;
            Store.User partner = store.user(room.user1 == me ? room.user2 : room.user1);
            List<Store.Chat> chats = roomChats(room.id, me);
            if (partner == null || chats.isEmpty()) continue;
            rows.add(new Object[]{chats.get(0), partner, room});
        }
        rows.sort((a, b) -> {
            Store.Chat x = (Store.Chat) a[0];
            Store.Chat y = (Store.Chat) b[0];
            int byDate = y.createdAt.compareTo(x.createdAt);
            return (byDate != 0) ? byDate : Integer.compare(y.id, x.id);
        });
        List<Object> users = new ArrayList<>();
        for (Object[] row : rows) {
            Store.Chat last = (Store.Chat) row[0];
            Store.User partner = (Store.User) row[1];
            Store.Room room = (Store.Room) row[2];
            users.add(Json.obj("id", partner.id, "name", partner.name,
                    "logo", partner.logoThumb, "logo_thumb", partner.logoThumb,
                    "message", last.message, "type", last.type, "sender", last.sender,
                    "created_at", last.createdAt, "unread", unreadOf(room, me), "room_id", room.id));
        }
        return ok("users", users);
    }

    /** Creates the room when missing; one page of messages, newest first, from offset "from". */
    private Reply chatHistory(Request req) {
        if (req.requester == null) return unauthorized();
        Store.User other = store.user(req.integer("id", 0));
        if (other == null) {
            return ok("user", null, "room", null, "from", 0, "limit", 0, "list", new ArrayList<>());
        }
        Store.Room room = store.roomOrCreate(req.requester.id, other.id);
        List<Store.Chat> chats = roomChats(room.id, req.requester.id);
        int from = Math.max(0, req.integer("from", 0));
        int limit = req.integer("limit", Config.PAGE);
        List<Object> list = new ArrayList<>();
        for (int i = from; i < chats.size() && list.size() < limit; i++) {
            list.add(chatJson(chats.get(i)));
        }
        return ok("user", userJson(other, false), "room", roomJson(room, req.requester.id),
                "from", from + list.size(), "limit", list.size(), "list", list);
    }

    /**
     * The room comes from id, or from user1 and user2. "left" is user1's counter, "right" user2's;
     * it drops by value, or to 0 when no value is sent, and never below 0.
     */
    private Reply chatUnread(Request req) {
        Store.Room room = req.has("id") ? store.room(req.integer("id", 0))
                : store.room(req.integer("user1", 0), req.integer("user2", 0));
        if (room == null) return notExist();
        if (req.str("type").equals("decrease")) {
            boolean left = req.str("user").equals("left");
            int counter = left ? room.user1Unread : room.user2Unread;
            counter = req.has("value") ? Math.max(0, counter - req.integer("value", 0)) : 0;
            if (left) room.user1Unread = counter;
            else room.user2Unread = counter;
            room.updatedAt = new Date();
        }
        return ok("room", roomJson(room, idOf(req.requester)));
    }

    private Reply chatRemove(Request req) {
        Store.Chat chat = store.chat(req.integer("id", 0));
        if (chat == null) return notExist();
        store.chats.remove(chat);
        return ok();
    }

    /** Hides every message of the room sent as id from the requester; the partner keeps them. */
    private Reply chatClear(Request req) {
        if (req.requester == null) return unauthorized();
        int me = req.requester.id;
        Store.Room room = store.room(req.integer("id", 0));
        if (room == null || (room.user1 != me && room.user2 != me)) return notExist();
        int count = 0;
        for (Store.Chat chat : store.chats) {
            if (chat.roomId == room.id && chat.hiddenFor.add(me)) count++;
        }
        return ok("count", count);
    }

    /** Stores a socket message and counts it unread for the receiver; the frame to push back. */
    Map<String, Object> storeChat(int sender, Map<String, Object> frame) {
        synchronized (store) {
            int receiver = asInt(frame.get("receiver"));
            Store.Room room = store.room(asInt(frame.get("room_id")));
            if (room == null || !(Math.min(sender, receiver) == room.user1 && Math.max(sender, receiver) == room.user2)) {
                room = store.roomOrCreate(sender, receiver);
            }
            Store.Chat chat = new Store.Chat();
            chat.id = store.nextId("chat");
            chat.roomId = room.id;
            chat.sender = sender;
            chat.receiver = receiver;
            chat.message = asString(frame.get("message"));
            chat.details = asString(frame.get("details"));
            chat.type = asString(frame.get("type")).isEmpty() ? "T" : asString(frame.get("type"));
            store.chats.add(chat);
            if (receiver == room.user1) room.user1Unread++;
            else room.user2Unread++;
            room.updatedAt = chat.createdAt;

            Map<String, Object> out = chatJson(chat);
            if (asString(out.get("name")).isEmpty()) out.put("name", asString(frame.get("name")));
            if (asString(out.get("logo")).isEmpty()) out.put("logo", asString(frame.get("logo")));
            return out;
        }
    }

    /** The room's messages the user has not cleared, newest first. */
    private List<Store.Chat> roomChats(int roomId, int userId) {
        List<Store.Chat> list = new ArrayList<>();
        for (Store.Chat chat : store.chats) {
            if (chat.roomId == roomId && !chat.hiddenFor.contains(userId)) list.add(chat);
        }
        list.sort(Comparator.comparing((Store.Chat c) -> c.createdAt).thenComparingInt(c -> c.id).reversed());
        return list;
    }

    // ---- notifications, ratings, subscriptions

    /** expire: the requester's tasks expiring within EXPIRING_DAYS; list: their notifications. */
    private Reply notifications(Request req) {
        if (req.requester == null) return unauthorized();
        long now = System.currentTimeMillis();
        int expiring = 0;
        for (Store.Task task : tasksOf(req.requester.id)) {
            if (task.expiredAt != null && task.expiredAt.getTime() > now
                    && task.expiredAt.getTime() <= now + EXPIRING_DAYS * DAY) {
                expiring++;
            }
        }
        List<Store.Notification> own = new ArrayList<>();
        for (Store.Notification notification : store.notifications) {
            if (notification.userId == 0 || notification.userId == req.requester.id) own.add(notification);
        }
        own.sort(Comparator.comparing((Store.Notification n) -> n.createdAt).thenComparingInt(n -> n.id).reversed());
        List<Object> list = new ArrayList<>();
        for (Store.Notification notification : own) {
            list.add(Json.obj("id", notification.id, "user_id", notification.userId, "title", notification.title,
                    "content", notification.content, "created_at", notification.createdAt));
        }
        return ok("expire", expiring, "list", list);
    }

    private Reply feedbackList(Request req) {
        Store.User user = store.user(req.integer("user", idOf(req.requester)));
        if (user == null) return notExist();
        List<Store.Rating> received = new ArrayList<>();
        for (Store.Rating rating : store.ratings) {
            if (rating.userId == user.id) received.add(rating);
        }
        received.sort(Comparator.comparing((Store.Rating r) -> r.updatedAt).thenComparingInt(r -> r.id).reversed());
        List<Object> list = new ArrayList<>();
        for (Store.Rating rating : received) {
            list.add(ratingJson(rating));
        }
        Store.Rating own = (req.requester == null) ? null : rating(user.id, req.requester.id);
        return ok("user", userJson(user, false), "list", list, "detail", ratingSummary(user.id),
                "feedback", (own != null) ? ratingJson(own) : new LinkedHashMap<>());
    }

    /** One rating per rater and rated user: create sets it, delete removes it. */
    private Reply feedbackAction(Request req) {
        if (req.requester == null) return unauthorized();
        Store.User user = store.user(req.integer("user", 0));
        if (user == null) return notExist();
        Store.Rating rating = rating(user.id, req.requester.id);
        String action = req.str("action");
        if (action.equals("create")) {
            if (rating == null) {
                rating = new Store.Rating();
                rating.id = store.nextId("rating");
                rating.userId = user.id;
                rating.feedbackUser = req.requester.id;
                store.ratings.add(rating);
            }
            rating.feedback = req.dbl("feedback", 0);
            rating.note = req.str("note");
            rating.updatedAt = new Date();
            return ok("feedback", ratingJson(rating), "detail", ratingSummary(user.id));
        } else if (action.equals("delete")) {
            if (rating == null) return notExist();
            store.ratings.remove(rating);
            return ok("detail", ratingSummary(user.id));
        }
        return fail(400, "unknown_action");
    }

    private Reply appFeedback(Request req) {
        if (req.requester == null) return unauthorized();
        Store.AppFeedback feedback = new Store.AppFeedback();
        feedback.id = store.nextId("appfeedback");
        feedback.userId = req.requester.id;
        feedback.content = req.str("content");
        feedback.images = req.list("images");
        feedback.contact = req.str("contact");
        feedback.imei = req.str("imei");
        feedback.deviceModel = req.str("device_model");
        store.appFeedbacks.add(feedback);
        return ok("detail", Json.obj("id", feedback.id, "user_id", feedback.userId, "content", feedback.content,
                "images", feedback.images, "contact", feedback.contact, "created_at", feedback.createdAt));
    }

    private Reply subscriptions(Request req) {
        if (req.requester == null) return unauthorized();
        List<Store.Subscription> own = new ArrayList<>();
        for (Store.Subscription subscription : store.subscriptions) {
            if (subscription.userId == req.requester.id) own.add(subscription);
        }
        own.sort(Comparator.comparing((Store.Subscription s) -> s.createdAt).thenComparingInt(s -> s.id).reversed());
        List<Object> list = new ArrayList<>();
        for (Store.Subscription subscription : own) {
            list.add(Json.obj("id", subscription.id, "user_id", subscription.userId, "type", subscription.type,
                    "amount", subscription.amount, "platform", subscription.platform,
                    "created_at", subscription.createdAt));
        }
        return ok("list", list);
    }

    /** Records an unpaid order and answers a WeChat-style prepay reply for it. */
    private Reply purchase(Request req) {
        if (req.requester == null) return unauthorized();
        Store.Order order = new Store.Order();
        order.id = store.nextId("order");
        order.userId = req.requester.id;
        order.type = req.integer("type", 0);
        order.amount = req.integer("amount", 0);
        order.platform = req.str("platform");
        // The prepay id and nonce are generated locally instead of coming from WeChat Pay's
        // unified order call, which is where a real prepay id comes from.
        order.prepayId = "wx" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(order.createdAt)
                + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        store.orders.add(order);
        String appId = req.requester.appId.isEmpty() ? "YOUR_WECHAT_APP_ID" : req.requester.appId;
        String xml = "<xml>"
                + cdata("return_code", "SUCCESS")
                + cdata("return_msg", "OK")
                + cdata("appid", appId)
                + cdata("nonce_str", UUID.randomUUID().toString().replace("-", "").substring(0, 16))
                + cdata("result_code", "SUCCESS")
                + cdata("prepay_id", order.prepayId)
                + cdata("trade_type", "APP")
                + "</xml>";
        List<Object> original = new ArrayList<>();
        original.add(xml);
        return ok("prepay_id", Json.obj("original", original), "order", order.id);
    }

    private static String cdata(String name, String value) {
        return "<" + name + "><![CDATA[" + value + "]]></" + name + ">";
    }

    /** No payment is ever confirmed here, so the expiry stays as it was. */
    private Reply purchasedPremium(Request req) {
        if (req.requester == null) return unauthorized();
        return ok("expire", req.requester.expire);
    }

    // ---- helpers

    private static int idOf(Store.User user) {
        return (user == null) ? 0 : user.id;
    }

    static int asInt(Object value) {
        if (value instanceof Number) return ((Number) value).intValue();
        try {
            return Integer.parseInt(asString(value).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String asString(Object value) {
        return (value == null) ? "" : value.toString();
    }

    private List<Store.Task> tasksOf(int userId) {
        List<Store.Task> list = new ArrayList<>();
        for (Store.Task task : store.tasks) {
            if (task.userId == userId) list.add(task);
        }
        return list;
    }

    private static List<Store.Task> current(List<Store.Task> tasks) {
        Date now = new Date();
        List<Store.Task> list = new ArrayList<>();
        for (Store.Task task : tasks) {
            if (task.expiredAt == null || task.expiredAt.after(now)) list.add(task);
        }
        return list;
    }

    private static List<Store.Task> expired(List<Store.Task> tasks) {
        Date now = new Date();
        List<Store.Task> list = new ArrayList<>();
        for (Store.Task task : tasks) {
            if (task.expiredAt != null && !task.expiredAt.after(now)) list.add(task);
        }
        return list;
    }

    private static List<Store.Task> newestFirst(List<Store.Task> tasks) {
        List<Store.Task> list = new ArrayList<>(tasks);
        list.sort(Comparator.comparing((Store.Task t) -> t.createdAt).thenComparingInt(t -> t.id).reversed());
        return list;
    }

    /**
     * search: title or content contains it (any case). sort_type 1: the poster's state is the
     * requester's; 2: the poster's city is the requester's.
     */
    private List<Store.Task> browse(List<Store.Task> tasks, Request req) {
        String needle = req.str("search").trim().toLowerCase(Locale.ROOT);
        int sortType = req.integer("sort_type", 0);
        List<Store.Task> list = new ArrayList<>();
        for (Store.Task task : tasks) {
            if (!needle.isEmpty() && !task.title.toLowerCase(Locale.ROOT).contains(needle)
                    && !task.content.toLowerCase(Locale.ROOT).contains(needle)) continue;
            if (req.requester != null && (sortType == 1 || sortType == 2)) {
                Store.User poster = store.user(task.userId);
                if (poster == null) continue;
                if (sortType == 1 && !poster.state.equals(req.requester.state)) continue;
                if (sortType == 2 && !poster.city.equals(req.requester.city)) continue;
            }
            list.add(task);
        }
        return list;
    }

    /** Page "page" (from 0) of "count" items; everything when count is not sent. */
    private static <T> List<T> page(List<T> list, Request req) {
        int count = req.integer("count", 0);
        if (count <= 0) return list;
        int from = Math.max(0, req.integer("page", 0)) * count;
        if (from >= list.size()) return new ArrayList<>();
        return new ArrayList<>(list.subList(from, Math.min(list.size(), from + count)));
    }

    /**
     * Other users' current tasks whose service tags meet the task's request tags (service true),
     * or whose request tags meet its service tags (service false).
     */
    private List<Store.Task> matchingTasks(Store.Task task, boolean service) {
        Set<Integer> wanted = store.tagIds(task.id, service ? 0 : 1);
        List<Store.Task> list = new ArrayList<>();
        for (Store.Task other : current(store.tasks)) {
            if (other.userId == task.userId) continue;
            if (meets(store.tagIds(other.id, service ? 1 : 0), wanted)) list.add(other);
        }
        return list;
    }

    private static boolean meets(Set<Integer> a, Set<Integer> b) {
        for (int id : a) {
            if (b.contains(id)) return true;
        }
        return false;
    }

    /** Ids of the tags with these texts; texts with no tag are left out. */
    private Set<Integer> existingTagIds(List<String> texts) {
        Set<Integer> ids = new HashSet<>();
        for (String text : texts) {
            for (Store.Tag tag : store.tags) {
                if (tag.tag.equals(text.trim())) ids.add(tag.id);
            }
        }
        return ids;
    }

    private int referenceCount(int taskId) {
        int count = 0;
        for (Store.Reference reference : store.references) {
            if (reference.taskId == taskId) count++;
        }
        return count;
    }

    private Store.Rating rating(int userId, int raterId) {
        for (Store.Rating rating : store.ratings) {
            if (rating.userId == userId && rating.feedbackUser == raterId) return rating;
        }
        return null;
    }

    private Map<String, Object> ratingSummary(int userId) {
        int total = 0;
        double sum = 0;
        for (Store.Rating rating : store.ratings) {
            if (rating.userId == userId) {
                total++;
                sum += rating.feedback;
            }
        }
        return Json.obj("total_rates", total, "sum", sum);
    }

    private static int unreadOf(Store.Room room, int userId) {
        if (userId == room.user1) return room.user1Unread;
        if (userId == room.user2) return room.user2Unread;
        return 0;
    }

    // ---- JSON shapes

    /** The user's fields; api_token only for the user's own replies. */
    Map<String, Object> userJson(Store.User user, boolean withToken) {
        Map<String, Object> map = Json.obj(
                "id", user.id, "name", user.name, "email", user.email, "username", user.username,
                "phone", user.phone, "wechat_id", user.wechatId, "bio", user.bio, "job", user.job,
                "gender", user.gender, "birthday", user.birthday,
                "location_en", user.locationEn, "location_zh", user.locationZh,
                "country", user.country, "state", user.state, "city", user.city,
                "logo_thumb", user.logoThumb, "logo", user.logo,
                "remember_token", user.rememberToken, "verified", user.verified, "active", user.active,
                "created_at", user.createdAt, "updated_at", user.updatedAt,
                "profile_added", user.profileAdded, "imei", user.imei, "device_model", user.deviceModel,
                "is_blocked", user.isBlocked, "type", user.type);
        if (withToken) map.put("api_token", user.apiToken);
        return map;
    }

    /** room as seen by userId: unread is that user's count. */
    static Map<String, Object> roomJson(Store.Room room, int userId) {
        return Json.obj("id", room.id, "user1", room.user1, "user2", room.user2,
                "user1_unread", room.user1Unread, "user2_unread", room.user2Unread,
                "unread", unreadOf(room, userId), "created_at", room.createdAt, "updated_at", room.updatedAt);
    }

    static Map<String, Object> tagJson(Store.Tag tag) {
        return Json.obj("id", tag.id, "tag", tag.tag, "tag_section", tag.section, "section", tag.section);
    }

    private List<Object> taskList(List<Store.Task> tasks, Store.User viewer) {
        List<Object> list = new ArrayList<>();
        for (Store.Task task : tasks) {
            list.add(taskJson(task, viewer));
        }
        return list;
    }

    /**
     * The task with its poster (carrying the poster's room with the viewer under user1_chat when
     * the poster is the room's user1, else under user2_chat), relations, images, and the viewer's
     * favorite and reports.
     */
    Map<String, Object> taskJson(Store.Task task, Store.User viewer) {
        Store.User poster = store.user(task.userId);
        if (poster == null) {
            poster = new Store.User();
            poster.id = task.userId;
        }
        Map<String, Object> user = userJson(poster, false);
        Store.Room room = (viewer != null && viewer.id != poster.id) ? store.room(viewer.id, poster.id) : null;
        user.put("user1_chat", (room != null && room.user1 == poster.id) ? roomJson(room, viewer.id) : null);
        user.put("user2_chat", (room != null && room.user2 == poster.id) ? roomJson(room, viewer.id) : null);

        List<Object> relations = new ArrayList<>();
        for (Store.Relation relation : store.relationsOf(task.id)) {
            Store.Tag tag = store.tag(relation.tagId);
            Store.Tag synonym = (relation.synId != 0) ? store.tag(relation.synId) : null;
            relations.add(Json.obj("id", relation.id, "task_id", relation.taskId, "tag_id", relation.tagId,
                    "syn_id", relation.synId, "is_service", relation.isService,
                    "tag", (tag != null) ? tagJson(tag) : null,
                    "synonym", (synonym != null) ? tagJson(synonym) : null));
        }
        List<Object> images = new ArrayList<>();
        for (Store.TaskImage image : store.images) {
            if (image.taskId == task.id) {
                images.add(Json.obj("id", image.id, "task_id", image.taskId, "url", image.url,
                        "thumb_url", image.thumbUrl));
            }
        }
        List<Object> favorite = new ArrayList<>();
        List<Store.TaskReport> reports = new ArrayList<>();
        if (viewer != null) {
            for (Store.Favorite f : store.favorites) {
                if (f.taskId == task.id && f.userId == viewer.id) {
                    favorite.add(Json.obj("id", f.id, "user_id", f.userId, "task_id", f.taskId,
                            "favorite", f.favorite, "created_at", f.createdAt));
                }
            }
            for (Store.TaskReport report : store.taskReports) {
                if (report.taskId == task.id && report.userId == viewer.id) reports.add(report);
            }
            reports.sort(Comparator.comparing((Store.TaskReport r) -> r.createdAt).thenComparingInt(r -> r.id).reversed());
        }
        List<Object> taskfeedback = new ArrayList<>();
        for (Store.TaskReport report : reports) {
            taskfeedback.add(taskReportJson(report));
        }
        return Json.obj("id", task.id, "title", task.title, "content", task.content, "user_id", task.userId,
                "expired_at", task.expiredAt, "created_at", task.createdAt, "updated_at", task.updatedAt,
                "user", user, "relation", relations, "images", images,
                "favorite", favorite, "taskfeedback", taskfeedback);
    }

    private static Map<String, Object> taskReportJson(Store.TaskReport report) {
        return Json.obj("id", report.id, "task_id", report.taskId, "user_id", report.userId,
                "poster_id", report.posterId, "content", report.content, "created_at", report.createdAt);
    }

    /** A rating; "user" is the rater, as the app shows it. */
    private Map<String, Object> ratingJson(Store.Rating rating) {
        Store.User rater = store.user(rating.feedbackUser);
        return Json.obj("id", rating.id, "user_id", rating.userId, "feedback_user", rating.feedbackUser,
                "feedback", rating.feedback, "note", rating.note,
                "created_at", rating.createdAt, "updated_at", rating.updatedAt,
                "user", (rater != null) ? userJson(rater, false) : null);
    }

    /** A message with its sender's name and logo. */
    Map<String, Object> chatJson(Store.Chat chat) {
        Store.User sender = store.user(chat.sender);
        return Json.obj("socket_type", "chat", "id", chat.id, "room_id", chat.roomId,
                "sender", chat.sender, "receiver", chat.receiver,
                "message", chat.message, "details", chat.details, "type", chat.type,
                "name", (sender != null) ? sender.name : "", "logo", (sender != null) ? sender.logoThumb : "",
                "created_at", chat.createdAt);
    }
}
