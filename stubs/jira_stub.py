#!/usr/bin/env python3
"""A stand-in for the JIRA server, for tests and tries.

It answers the JIRA REST API (version 2, /rest/api/2/...) calls that the program's JIRA driver
makes, with JIRA's JSON shapes, and keeps its data in memory, seeded from a data file
(stubs/jira-data.json). Creations, changes, workflow transitions and deletions of issues and
worklogs really happen (and update the issues' "updated" time); searches answer the two JQL
queries the driver sends. Every request needs basic authentication; a wrong password gets 401.

Usage: python3 stubs/jira_stub.py --port N --data FILE
  --port 0 picks a free port; the first line on stdout is "listening on 127.0.0.1:PORT".
"""

import argparse
import base64
import json
import re
import sys
import threading
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit, unquote

API = "/rest/api/2"
LOCK = threading.RLock()


class ApiError(Exception):
    """An error answer: HTTP status, error messages and field errors."""

    def __init__(self, status, message=None, errors=None):
        super().__init__(message)
        self.status = status
        self.body = {"errorMessages": [message] if message else [], "errors": errors or {}}


def now_text():
    """Current time as JIRA writes it, e.g. 2026-12-16T12:00:00.000+0000."""
    return datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%S.%f")[:-3] + "+0000"


def parse_time(text):
    """Parse a JIRA date/time (2026-12-16T12:00:00.000+0000) or day (2026-12-16)."""
    if len(text) == 10:
        return datetime.strptime(text, "%Y-%m-%d").replace(tzinfo=timezone.utc)
    return datetime.strptime(text, "%Y-%m-%dT%H:%M:%S.%f%z")


def parse_duration(text):
    """Parse a JIRA duration such as "1w 2d 3h 30m" (8 hour days, 5 day weeks) into seconds."""
    units = {"w": 5 * 8 * 3600, "d": 8 * 3600, "h": 3600, "m": 60}
    parts = re.findall(r"(\d+(?:\.\d+)?)\s*([wdhm])", str(text))
    if not parts:
        raise ApiError(400, None, {"timetracking": "Invalid duration: %s" % text})
    return int(sum(float(n) * units[u] for n, u in parts))


class Store:
    """The server's data, in memory."""

    def __init__(self, data):
        self.epic_field = data["epicNameField"]
        self.users = {u["name"]: dict(u) for u in data["users"]}
        self.roles = {int(r["id"]): r for r in data["roles"]}
        self.projects = {p["id"]: p for p in data["projects"]}
        self.issuetypes = {t["id"]: t for t in data["issuetypes"]}
        self.statuses = {s["id"]: s for s in data["statuses"]}
        self.initial_status = data["initialStatus"]
        self.transitions = data["transitions"]
        self.priorities = {p["id"]: p for p in data["priorities"]}
        self.versions = {v["id"]: v for v in data["versions"]}
        self.issues = {i["id"]: dict(i) for i in data["issues"]}
        self.worklogs = {w["id"]: dict(w) for w in data["worklogs"]}
        self.next_issue_id = max([int(i) for i in self.issues] + [10000]) + 1
        self.next_worklog_id = max([int(w) for w in self.worklogs] + [10000]) + 1
        self.next_number = {}
        for issue in self.issues.values():
            key, number = issue["key"].rsplit("-", 1)
            self.next_number[key] = max(self.next_number.get(key, 1), int(number) + 1)

    # --- look-ups -----------------------------------------------------------------------------

    def project(self, id_or_key):
        for project in self.projects.values():
            if id_or_key in (project["id"], project["key"]):
                return project
        raise ApiError(404, "No project could be found with key '%s'." % id_or_key)

    def issue(self, id_or_key):
        for issue in self.issues.values():
            if id_or_key in (issue["id"], issue["key"]):
                return issue
        raise ApiError(404, "Issue Does Not Exist")

    def user_by_ref(self, ref, field):
        """User named by {"name": ...}; None for null."""
        if ref is None:
            return None
        name = ref.get("name") if isinstance(ref, dict) else None
        if name in self.users:
            return name
        raise ApiError(400, None, {field: "User '%s' does not exist." % name})

    def by_id(self, table, ref, field, label):
        """Entry of a table named by {"id": ...}."""
        if isinstance(ref, dict) and str(ref.get("id")) in table:
            return str(ref["id"])
        raise ApiError(400, None, {field: "%s is not valid: %s" % (label, json.dumps(ref))})

    # --- JSON of entities ---------------------------------------------------------------------

    def user_json(self, base, name):
        if name is None:
            return None
        user = self.users[name]
        return {"self": "%s%s/user?username=%s" % (base, API, name), "key": user["key"], "name": name,
                "emailAddress": user["emailAddress"], "displayName": user["displayName"],
                "active": user.get("active", True), "timeZone": "UTC"}

    def project_json(self, base, project):
        return {"self": "%s%s/project/%s" % (base, API, project["id"]), "id": project["id"],
                "key": project["key"], "name": project["name"], "description": project.get("description", ""),
                "lead": self.user_json(base, project.get("lead")), "projectTypeKey": "software"}

    def status_json(self, base, status_id):
        status = self.statuses[status_id]
        category = status.get("category", "indeterminate")
        return {"self": "%s%s/status/%s" % (base, API, status_id), "id": status_id, "name": status["name"],
                "description": status.get("description", ""),
                "statusCategory": {"key": category, "name": {"new": "To Do", "done": "Done"}.get(category, "In Progress")}}

    def issuetype_json(self, base, type_id):
        t = self.issuetypes[type_id]
        return {"self": "%s%s/issuetype/%s" % (base, API, type_id), "id": type_id, "name": t["name"],
                "description": t.get("description", ""), "subtask": t.get("subtask", False)}

    def priority_json(self, base, priority_id):
        p = self.priorities[priority_id]
        return {"self": "%s%s/priority/%s" % (base, API, priority_id), "id": priority_id, "name": p["name"],
                "description": p.get("description", ""), "isDefault": p.get("isDefault", False)}

    def version_json(self, base, version_id):
        v = self.versions[version_id]
        result = {"self": "%s%s/version/%s" % (base, API, version_id), "id": version_id, "name": v["name"],
                  "description": v.get("description", ""), "archived": v.get("archived", False),
                  "released": v.get("released", False), "projectId": int(v["projectId"])}
        if v.get("releaseDate"):
            result["releaseDate"] = v["releaseDate"]
        return result

    def issue_json(self, base, issue):
        project = self.projects[issue["project"]]
        spent = sum(w["timeSpentSeconds"] for w in self.worklogs.values() if w["issueId"] == issue["id"])
        fields = {
            "summary": issue["summary"],
            "description": issue.get("description") or None,
            "project": {"id": project["id"], "key": project["key"], "name": project["name"]},
            "issuetype": self.issuetype_json(base, issue["issuetype"]),
            "status": self.status_json(base, issue["status"]),
            "priority": self.priority_json(base, issue["priority"]) if issue.get("priority") else None,
            "reporter": self.user_json(base, issue.get("reporter")),
            "creator": self.user_json(base, issue.get("reporter")),
            "assignee": self.user_json(base, issue.get("assignee")),
            "duedate": issue.get("duedate"),
            "fixVersions": [self.version_json(base, v) for v in issue.get("fixVersions", [])],
            "timeoriginalestimate": issue.get("timeoriginalestimate"),
            "timespent": spent or None,
            "created": issue["created"],
            "updated": issue["updated"],
            "resolutiondate": issue.get("resolutiondate"),
            self.epic_field["id"]: issue.get("epicName"),
        }
        if issue.get("parent"):
            parent = self.issues[issue["parent"]]
            fields["parent"] = {"id": parent["id"], "key": parent["key"]}
        return {"expand": "", "id": issue["id"], "self": "%s%s/issue/%s" % (base, API, issue["id"]),
                "key": issue["key"], "fields": fields}

    def worklog_json(self, base, worklog):
        return {"self": "%s%s/issue/%s/worklog/%s" % (base, API, worklog["issueId"], worklog["id"]),
                "author": self.user_json(base, worklog["author"]),
                "updateAuthor": self.user_json(base, worklog.get("updateAuthor", worklog["author"])),
                "comment": worklog.get("comment", ""), "created": worklog["created"], "updated": worklog["updated"],
                "started": worklog["started"], "timeSpentSeconds": worklog["timeSpentSeconds"],
                "timeSpent": "%dm" % (worklog["timeSpentSeconds"] // 60),
                "id": worklog["id"], "issueId": worklog["issueId"]}

    # --- workflow -----------------------------------------------------------------------------

    def transitions_of(self, issue):
        return [t for t in self.transitions if not t["from"] or issue["status"] in t["from"]]

    def do_transition(self, issue, transition_id):
        for transition in self.transitions_of(issue):
            if transition["id"] == str(transition_id):
                issue["status"] = transition["to"]
                done = self.statuses[transition["to"]].get("category") == "done"
                issue["resolutiondate"] = now_text() if done else None
                issue["updated"] = now_text()
                return
        raise ApiError(400, "Transition id '%s' is not valid for this issue." % transition_id)

    # --- JQL ----------------------------------------------------------------------------------

    def search(self, jql):
        """Issues matching the JQL the driver sends: issuetype = NAME or updated >= "yyyy/MM/dd HH:mm",
        ORDER BY key or updated ASC."""
        m = re.fullmatch(r"\s*(\w+)\s*(>=|=)\s*(\"[^\"]*\"|[^\s\"]+)\s+ORDER\s+BY\s+(\w+)(?:\s+ASC)?\s*", jql, re.I)
        if not m:
            raise ApiError(400, "Error in the JQL Query: cannot parse '%s'." % jql)
        field, op, value, order_field = m.group(1).lower(), m.group(2), m.group(3).strip('"'), m.group(4).lower()
        if (field, op) == ("issuetype", "="):
            ids = [k for k, t in self.issuetypes.items() if t["name"] == value]
            test = lambda i: i["issuetype"] in ids
        elif (field, op) == ("updated", ">="):
            when = datetime.strptime(value, "%Y/%m/%d %H:%M").replace(tzinfo=timezone.utc)
            test = lambda i: parse_time(i["updated"]).replace(second=0, microsecond=0) >= when
        else:
            raise ApiError(400, "The JQL clause '%s %s' is not supported." % (field, op))

        def order_key(issue):
            if order_field == "key":
                project, number = issue["key"].rsplit("-", 1)
                return (project, int(number))
            if order_field == "updated":
                return (parse_time(issue["updated"]),)
            raise ApiError(400, "Field '%s' does not support sorting." % order_field)
        return sorted([i for i in self.issues.values() if test(i)], key=order_key)

    # --- issue fields -------------------------------------------------------------------------

    def set_fields(self, issue, fields, creating):
        """Write the fields of a create/edit request into an issue."""
        if "project" in fields and creating:
            issue["project"] = self.project(str(fields["project"]["id"]))["id"]
        if "issuetype" in fields:
            issue["issuetype"] = self.by_id(self.issuetypes, fields["issuetype"], "issuetype", "issue type")
        if "summary" in fields:
            issue["summary"] = fields["summary"] or ""
        if "description" in fields:
            issue["description"] = fields["description"] or ""
        if "priority" in fields:
            issue["priority"] = self.by_id(self.priorities, fields["priority"], "priority", "priority") if fields["priority"] else None
        if "assignee" in fields:
            issue["assignee"] = self.user_by_ref(fields["assignee"], "assignee")
        if "duedate" in fields:
            if fields["duedate"]:
                parse_time(fields["duedate"])
            issue["duedate"] = fields["duedate"] or None
        if "fixVersions" in fields:
            ids = [self.by_id(self.versions, v, "fixVersions", "version") for v in fields["fixVersions"] or []]
            if any(self.versions[v]["projectId"] != issue["project"] for v in ids):
                raise ApiError(400, None, {"fixVersions": "Version of another project."})
            issue["fixVersions"] = ids
        if "timetracking" in fields:
            estimate = (fields["timetracking"] or {}).get("originalEstimate")
            issue["timeoriginalestimate"] = parse_duration(estimate) if estimate else None
        if "parent" in fields:
            issue["parent"] = self.issue(str(fields["parent"]["id"]))["id"] if fields["parent"] else None
        if self.epic_field["id"] in fields:
            issue["epicName"] = fields[self.epic_field["id"]] or None
        if not issue.get("summary"):
            raise ApiError(400, None, {"summary": "You must specify a summary of the issue."})
        if self.issuetypes[issue["issuetype"]].get("epic") and not issue.get("epicName"):
            raise ApiError(400, None, {self.epic_field["id"]: "%s is required." % self.epic_field["name"]})

    def createmeta(self, base):
        projects = []
        for project in self.projects.values():
            types = []
            for type_id, t in self.issuetypes.items():
                fields = {name: {"required": required, "name": title, "schema": {"type": kind, "system": name}}
                          for name, required, title, kind in (("project", True, "Project", "project"),
                                                              ("issuetype", True, "Issue Type", "issuetype"),
                                                              ("summary", True, "Summary", "string"),
                                                              ("description", False, "Description", "string"),
                                                              ("priority", False, "Priority", "priority"),
                                                              ("assignee", False, "Assignee", "user"),
                                                              ("duedate", False, "Due Date", "date"),
                                                              ("fixVersions", False, "Fix Version/s", "array"),
                                                              ("timetracking", False, "Time Tracking", "timetracking"))}
                if t.get("epic"):
                    fields[self.epic_field["id"]] = {"required": True, "name": self.epic_field["name"],
                                                     "schema": {"type": "string", "custom": "com.pyxis.greenhopper.jira:gh-epic-label"}}
                entry = self.issuetype_json(base, type_id)
                entry["fields"] = fields
                types.append(entry)
            projects.append({"id": project["id"], "key": project["key"], "name": project["name"], "issuetypes": types})
        return {"expand": "projects", "projects": projects}


class Handler(BaseHTTPRequestHandler):
    """HTTP handler: routes /rest/api/2/... requests to the store."""

    server_version = "JiraStandIn/1.0"
    protocol_version = "HTTP/1.1"

    def log_message(self, format, *args):
        if self.server.verbose:
            sys.stderr.write("%s %s\n" % (self.address_string(), format % args))

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def do_PUT(self):
        self.dispatch("PUT")

    def do_DELETE(self):
        self.dispatch("DELETE")

    def answer(self, status, body):
        data = b"" if body is None else json.dumps(body).encode("utf-8")
        self.send_response(status)
        if status == 401:
            self.send_header("WWW-Authenticate", 'Basic realm="protected-area"')
        if data:
            self.send_header("Content-Type", "application/json;charset=UTF-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def authenticate(self):
        header = self.headers.get("Authorization", "")
        if header.startswith("Basic "):
            try:
                name, _, password = base64.b64decode(header[6:]).decode("utf-8").partition(":")
            except ValueError:
                return None
            user = self.server.store.users.get(name)
            if user is not None and user["password"] == password and user.get("active", True):
                return name
        return None

    def dispatch(self, method):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        try:
            user = self.authenticate()
            if user is None:
                raise ApiError(401, "You are not authenticated. Authentication required to perform this operation.")
            body = None
            if raw:
                try:
                    body = json.loads(raw.decode("utf-8"))
                except ValueError:
                    raise ApiError(400, "Unexpected character in the JSON body.")
            url = urlsplit(self.path)
            query = {k: v[-1] for k, v in parse_qs(url.query).items()}
            host = self.headers.get("Host", "127.0.0.1")
            with LOCK:
                status, result = self.route(method, [unquote(p) for p in url.path.split("/") if p], query, body, user, "http://" + host)
            self.answer(status, result)
        except ApiError as error:
            self.answer(error.status, error.body)
        except (KeyError, TypeError, AttributeError, ValueError) as error:
            self.answer(400, {"errorMessages": ["Bad request: %s" % error], "errors": {}})

    def route(self, method, parts, query, body, user, base):
        store = self.server.store
        if parts[:3] != ["rest", "api", "2"]:
            raise ApiError(404, "No such resource.")
        p = parts[3:] + [None] * 4
        start = int(query.get("startAt", 0))
        limit = min(int(query.get("maxResults", 50)), 1000)

        if method == "GET" and p[0] == "myself" and p[1] is None:
            return 200, store.user_json(base, user)
        if method == "GET" and p[:2] == ["user", "search"]:
            # the driver asks for all users (username=.)
            return 200, [store.user_json(base, n) for n in sorted(store.users)[start:start + limit]]
        if method == "GET" and p[0] == "status" and p[1] is None:
            return 200, [store.status_json(base, s) for s in store.statuses]
        if method == "GET" and p[0] == "priority" and p[1] is None:
            return 200, [store.priority_json(base, x) for x in store.priorities]
        if method == "GET" and p[0] == "field" and p[1] is None:
            return 200, [{"id": f, "name": f.capitalize(), "custom": False, "schema": {"system": f}}
                         for f in ("summary", "description", "status", "priority", "assignee", "duedate", "fixVersions")] + \
                        [{"id": store.epic_field["id"], "name": store.epic_field["name"], "custom": True,
                          "schema": {"type": "string", "custom": "com.pyxis.greenhopper.jira:gh-epic-label"}}]
        if p[0] == "project":
            if method == "GET" and p[1] is None:
                return 200, [store.project_json(base, x) for x in store.projects.values()]
            project = store.project(p[1])
            if method == "GET" and p[2] == "versions" and p[3] is None:
                return 200, [store.version_json(base, v) for v, x in store.versions.items() if x["projectId"] == project["id"]]
            if method == "GET" and p[2] == "role" and p[3] is None:
                return 200, {store.roles[int(r)]["name"]: "%s%s/project/%s/role/%s" % (base, API, project["id"], r)
                             for r in project.get("roles", {})}
            if method == "GET" and p[2] == "role":
                role = store.roles.get(int(p[3]))
                if role is None:
                    raise ApiError(404, "Can not retrieve a role actor for a null project role.")
                actors = [{"id": int(project["id"]) * 100 + n, "displayName": store.users[name]["displayName"],
                           "type": "atlassian-user-role-actor", "name": name}
                          for n, name in enumerate(project.get("roles", {}).get(str(role["id"]), []))]
                return 200, {"self": "%s%s/project/%s/role/%d" % (base, API, project["id"], role["id"]),
                             "name": role["name"], "id": role["id"], "description": role["description"], "actors": actors}
        if method == "GET" and p[:2] == ["issue", "createmeta"]:
            return 200, store.createmeta(base)
        if method == "GET" and p[0] == "search" and p[1] is None:
            issues = store.search(query.get("jql", ""))
            return 200, {"expand": "names,schema", "startAt": start, "maxResults": limit, "total": len(issues),
                         "issues": [store.issue_json(base, i) for i in issues[start:start + limit]]}
        if method == "POST" and p[:2] == ["worklog", "list"] and p[2] is None:
            ids = [str(i) for i in (body or {}).get("ids") or []]
            return 200, [store.worklog_json(base, store.worklogs[i]) for i in ids if i in store.worklogs]
        if p[0] == "issue":
            if method == "POST" and p[1] is None:
                fields = (body or {}).get("fields") or {}
                if "project" not in fields or "issuetype" not in fields:
                    raise ApiError(400, None, {"project": "project is required", "issuetype": "issue type is required"})
                issue = {"status": store.initial_status, "priority": next((k for k, x in store.priorities.items() if x.get("isDefault")), None),
                         "reporter": user, "assignee": None, "fixVersions": [], "created": now_text()}
                store.set_fields(issue, fields, True)
                key = store.projects[issue["project"]]["key"]
                number = store.next_number.get(key, 1)
                issue.update(id=str(store.next_issue_id), key="%s-%d" % (key, number), updated=now_text())
                store.next_issue_id += 1
                store.next_number[key] = number + 1
                store.issues[issue["id"]] = issue
                return 201, {"id": issue["id"], "key": issue["key"], "self": "%s%s/issue/%s" % (base, API, issue["id"])}
            issue = store.issue(p[1])
            if p[2] is None:
                if method == "GET":
                    return 200, store.issue_json(base, issue)
                if method == "PUT":
                    changed = dict(issue)
                    store.set_fields(changed, (body or {}).get("fields") or {}, False)
                    changed["updated"] = now_text()
                    issue.clear()
                    issue.update(changed)
                    return 204, None
                if method == "DELETE":
                    # the driver always asks deleteSubtasks=true
                    children = [i for i in store.issues.values() if i.get("parent") == issue["id"]]
                    for gone in children + [issue]:
                        del store.issues[gone["id"]]
                        for worklog_id in [w for w, x in store.worklogs.items() if x["issueId"] == gone["id"]]:
                            del store.worklogs[worklog_id]
                    return 204, None
            if p[2] == "transitions" and p[3] is None:
                if method == "GET":
                    return 200, {"expand": "transitions",
                                 "transitions": [{"id": t["id"], "name": t["name"], "to": store.status_json(base, t["to"])}
                                                 for t in store.transitions_of(issue)]}
                if method == "POST":
                    store.do_transition(issue, ((body or {}).get("transition") or {}).get("id"))
                    return 204, None
            if p[2] == "worklog":
                if method == "GET" and p[3] is None:
                    logs = sorted((w for w in store.worklogs.values() if w["issueId"] == issue["id"]), key=lambda w: int(w["id"]))
                    return 200, {"startAt": start, "maxResults": limit, "total": len(logs),
                                 "worklogs": [store.worklog_json(base, w) for w in logs[start:start + limit]]}
                if method == "POST" and p[3] is None:
                    worklog = {"id": str(store.next_worklog_id), "issueId": issue["id"], "author": user, "created": now_text()}
                    self.set_worklog(worklog, body or {}, True)
                    store.next_worklog_id += 1
                    store.worklogs[worklog["id"]] = worklog
                    issue["updated"] = now_text()
                    return 201, store.worklog_json(base, worklog)
                worklog = store.worklogs.get(p[3])
                if worklog is None or worklog["issueId"] != issue["id"]:
                    raise ApiError(404, "Cannot find worklog with id: '%s'." % p[3])
                if method == "PUT":
                    changed = dict(worklog, updateAuthor=user)
                    self.set_worklog(changed, body or {}, False)
                    worklog.update(changed)
                    issue["updated"] = now_text()
                    return 200, store.worklog_json(base, worklog)
                if method == "DELETE":
                    del store.worklogs[worklog["id"]]
                    issue["updated"] = now_text()
                    return 204, None
        raise ApiError(404, "No resource for %s %s." % (method, "/".join(parts)))

    @staticmethod
    def set_worklog(worklog, body, creating):
        if "comment" in body:
            worklog["comment"] = body["comment"] or ""
        if "started" in body:
            parse_time(body["started"])
            worklog["started"] = body["started"]
        if "timeSpentSeconds" in body:
            worklog["timeSpentSeconds"] = int(body["timeSpentSeconds"])
        if creating and ("started" not in worklog or "timeSpentSeconds" not in worklog):
            raise ApiError(400, None, {"timeLogged": "You must indicate the time spent and when it was started."})
        if worklog["timeSpentSeconds"] <= 0:
            raise ApiError(400, None, {"timeLogged": "Time spent must be more than 0."})
        worklog.setdefault("comment", "")
        worklog["updated"] = now_text()


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the JIRA server (REST API 2), for tests and tries.")
    parser.add_argument("--port", type=int, default=8080, help="port on 127.0.0.1; 0 picks a free one")
    parser.add_argument("--data", default="stubs/jira-data.json", help="JSON file with the initial data")
    parser.add_argument("--verbose", action="store_true", help="log requests to stderr")
    args = parser.parse_args()

    with open(args.data, encoding="utf-8") as file:
        store = Store(json.load(file))
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    server.store = store
    server.verbose = args.verbose
    print("listening on 127.0.0.1:%d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
