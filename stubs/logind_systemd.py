#!/usr/bin/python3
# Stand-in for systemd-logind (org.freedesktop.login1) and systemd's manager (org.freedesktop.systemd1)
# on the system bus: only the members sandmann calls. Sessions, system idle hint, blocking inhibitors
# and timers come from the JSON state file named as the first argument, read again on every call;
# times in it are seconds relative to now (null: unset). Suspend, hibernate and power off are only
# printed, framed by the PrepareForSleep/PrepareForShutdown signals and the delay locks, as logind does.
import fnmatch, json, os, select, sys, time

import dbus, dbus.service
from dbus.mainloop.glib import DBusGMainLoop
from gi.repository import GLib

LOGIN1 = "org.freedesktop.login1"
SYSTEMD1 = "org.freedesktop.systemd1"
PROPS = "org.freedesktop.DBus.Properties"
DELAY_MAX_SECONDS = 5  # logind's InhibitDelayMaxSec
UINT64_MAX = 2**64 - 1


def say(text):
    print(text, flush=True)


def state():
    with open(sys.argv[1]) as f:
        return json.load(f)


def usecs(relative_seconds, unset):
    return dbus.UInt64(unset if relative_seconds is None else int((time.time() + relative_seconds) * 1e6))


def idle_props(entry):
    return {"IdleHint": dbus.Boolean(entry.get("idle", False)),
            "IdleSinceHint": usecs(entry.get("idleSince"), 0)}


def bus_path(base, name):
    return base + "/" + "".join(c if c.isalnum() and not (i == 0 and c.isdigit()) else "_%02x" % ord(c)
                                for i, c in enumerate(name))


def unit_path(name):
    return bus_path("/org/freedesktop/systemd1/unit", name)


class Login1Manager(dbus.service.Object):
    def __init__(self, bus):
        super().__init__(bus, "/org/freedesktop/login1")
        self.locks = []  # [what, who, why, mode, read end of the pipe]
        self.in_progress = False

    def run_steps(self, steps):
        """Runs a sleep or shutdown on the main loop; each value the generator yields is a pause in seconds."""
        if self.in_progress:
            raise dbus.exceptions.DBusException("There's already a shutdown or sleep operation in progress",
                                                name="org.freedesktop.login1.OperationInProgress")
        self.in_progress = True

        def step():
            try:
                GLib.timeout_add(int(next(steps) * 1000), step)
            except StopIteration:
                self.in_progress = False
            return False
        GLib.idle_add(step)

    def open_locks(self, what="", mode=""):
        for lock in list(self.locks):
            if self.closed(lock[4]):
                say(f"logind: {lock[3]} lock of {lock[1]} for {lock[0]} released")
                os.close(lock[4])
                self.locks.remove(lock)
        return [lock for lock in self.locks if what in lock[0].split(":") and mode in lock[3]]

    @staticmethod
    def closed(fd):
        poll = select.poll()
        poll.register(fd, select.POLLIN)
        return bool(poll.poll(0))

    @dbus.service.method(LOGIN1 + ".Manager", out_signature="a(susso)")
    def ListSessions(self):
        say("logind: ListSessions")
        return [(s["id"], s.get("uid", 1000), s.get("user", "user"), s.get("seat", "seat0"),
                 dbus.ObjectPath(bus_path("/org/freedesktop/login1/session", s["id"])))
                for s in state().get("sessions", [])]

    @dbus.service.method(LOGIN1 + ".Manager", out_signature="a(ssssuu)")
    def ListInhibitors(self):
        say("logind: ListInhibitors")
        listed = [(i["what"], i.get("who", ""), i.get("why", ""), i.get("mode", "block"), 0, 0)
                  for i in state().get("inhibitors", [])]
        return listed + [(what, who, why, mode, 0, 0) for what, who, why, mode, _ in self.open_locks()]

    @dbus.service.method(LOGIN1 + ".Manager", in_signature="ssss", out_signature="h")
    def Inhibit(self, what, who, why, mode):
        say(f"logind: Inhibit what={what} who={who} why={why} mode={mode}")
        read_end, write_end = os.pipe()
        self.locks.append([str(what), str(who), str(why), str(mode), read_end])
        fd = dbus.types.UnixFd(write_end)
        os.close(write_end)
        return fd

    @dbus.service.method(LOGIN1 + ".Manager", in_signature="b")
    def Suspend(self, interactive):
        self.sleep("Suspend", "suspend")

    @dbus.service.method(LOGIN1 + ".Manager", in_signature="b")
    def Hibernate(self, interactive):
        self.sleep("Hibernate", "hibernate")

    @dbus.service.method(LOGIN1 + ".Manager", in_signature="b")
    def SuspendThenHibernate(self, interactive):
        self.sleep("SuspendThenHibernate", "suspend then hibernate")

    @dbus.service.method(LOGIN1 + ".Manager", in_signature="b")
    def PowerOff(self, interactive):
        say("logind: PowerOff")

        def steps():
            self.PrepareForShutdown(True)
            yield from self.wait_for_delay_locks("shutdown")
            say("logind: would power off now")
        self.run_steps(steps())

    def sleep(self, call, action):
        say(f"logind: {call}")

        def steps():
            self.PrepareForSleep(True)
            yield from self.wait_for_delay_locks("sleep")
            seconds = state().get("sleepSeconds", 2)
            say(f"logind: would {action} now; resuming after {seconds} s")
            yield seconds
            self.PrepareForSleep(False)
        self.run_steps(steps())

    def wait_for_delay_locks(self, what):
        deadline = time.time() + DELAY_MAX_SECONDS
        while self.open_locks(what, "delay") and time.time() < deadline:
            yield 0.1
        if self.open_locks(what, "delay"):
            say(f"logind: {what} delay locks still held after {DELAY_MAX_SECONDS} s, going on")

    @dbus.service.signal(LOGIN1 + ".Manager", signature="b")
    def PrepareForSleep(self, start):
        say(f"logind: signal PrepareForSleep({bool(start)})")

    @dbus.service.signal(LOGIN1 + ".Manager", signature="b")
    def PrepareForShutdown(self, start):
        say(f"logind: signal PrepareForShutdown({bool(start)})")

    @dbus.service.method(PROPS, in_signature="s", out_signature="a{sv}")
    def GetAll(self, interface):
        say(f"logind: GetAll {interface}")
        return idle_props(state())


class Login1Sessions(dbus.service.FallbackObject):
    def __init__(self, bus):
        super().__init__(bus, "/org/freedesktop/login1/session")

    @dbus.service.method(PROPS, in_signature="s", out_signature="a{sv}", rel_path_keyword="path")
    def GetAll(self, interface, path):
        say(f"logind: GetAll {interface} on session {path}")
        for s in state().get("sessions", []):
            if "/org/freedesktop/login1/session" + path == bus_path("/org/freedesktop/login1/session", s["id"]):
                return dict(idle_props(s), Class=s.get("class", "user"))
        raise dbus.exceptions.DBusException("No such session", name="org.freedesktop.login1.NoSuchSession")


def timer_units():
    return [(t["name"], "", "loaded", "active", "waiting", "", dbus.ObjectPath(unit_path(t["name"])),
             dbus.UInt32(0), "", dbus.ObjectPath("/")) for t in state().get("timers", [])]


class Systemd1Manager(dbus.service.Object):
    def __init__(self, bus):
        super().__init__(bus, "/org/freedesktop/systemd1")

    @dbus.service.method(SYSTEMD1 + ".Manager", out_signature="a(ssssssouso)")
    def ListUnits(self):
        say("systemd: ListUnits")
        return timer_units()

    @dbus.service.method(SYSTEMD1 + ".Manager", in_signature="asas", out_signature="a(ssssssouso)")
    def ListUnitsByPatterns(self, states, patterns):
        say(f"systemd: ListUnitsByPatterns {list(map(str, states))} {list(map(str, patterns))}")
        return [u for u in timer_units()
                if (not states or u[3] in states) and (not patterns or any(fnmatch.fnmatch(u[0], p) for p in patterns))]


class Systemd1Units(dbus.service.FallbackObject):
    def __init__(self, bus):
        super().__init__(bus, "/org/freedesktop/systemd1/unit")

    @dbus.service.method(PROPS, in_signature="s", out_signature="a{sv}", rel_path_keyword="path")
    def GetAll(self, interface, path):
        say(f"systemd: GetAll {interface} on {path}")
        for t in state().get("timers", []):
            if "/org/freedesktop/systemd1/unit" + path == unit_path(t["name"]):
                return {"NextElapseUSecRealtime": usecs(t.get("realtime"), UINT64_MAX),
                        "NextElapseUSecMonotonic": dbus.UInt64(int(t.get("monotonic") or 0) * 10**6),
                        "Persistent": dbus.Boolean(t.get("persistent", False))}
        raise dbus.exceptions.DBusException("No such unit", name="org.freedesktop.systemd1.NoSuchUnit")


if __name__ == "__main__":
    DBusGMainLoop(set_as_default=True)
    bus = dbus.SystemBus()
    objects = [Login1Manager(bus), Login1Sessions(bus), Systemd1Manager(bus), Systemd1Units(bus)]
    names = [dbus.service.BusName(LOGIN1, bus), dbus.service.BusName(SYSTEMD1, bus)]
    say("logind: ready")
    GLib.MainLoop().run()
