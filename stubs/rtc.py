#!/usr/bin/python3
# Stand-in for the RTC device /dev/rtc0: a FUSE file mounted on it that takes the wake alarm ioctl
# (RTC_WKALM_SET, struct rtc_wkalrm) and prints the alarm; any other ioctl fails with ENOTTY.
# Usage: rtc.py MOUNTPOINT (an existing regular file).
import ctypes, errno, stat, sys, time

from fusepy import FUSE, FuseOSError, Operations

RTC_WKALM_SET = 0x4028700F


class RtcWkalrm(ctypes.Structure):
    _fields_ = [("enabled", ctypes.c_ubyte), ("pending", ctypes.c_ubyte),
                ("sec", ctypes.c_int), ("min", ctypes.c_int), ("hour", ctypes.c_int),
                ("mday", ctypes.c_int), ("mon", ctypes.c_int), ("year", ctypes.c_int),
                ("wday", ctypes.c_int), ("yday", ctypes.c_int), ("isdst", ctypes.c_int)]


class Rtc(Operations):
    def getattr(self, path, fh=None):
        if path != "/":
            raise FuseOSError(errno.ENOENT)
        now = time.time()
        return {"st_mode": stat.S_IFREG | 0o444, "st_nlink": 1, "st_size": 0,
                "st_atime": now, "st_mtime": now, "st_ctime": now}

    def open(self, path, flags):
        return 0

    def ioctl(self, path, cmd, arg, fh, flags, data):
        if cmd & 0xFFFFFFFF != RTC_WKALM_SET:
            print(f"rtc: refused ioctl {cmd & 0xFFFFFFFF:#x}", flush=True)
            raise FuseOSError(errno.ENOTTY)
        a = RtcWkalrm.from_address(data)
        print(f"rtc: wake alarm enabled={a.enabled} at {a.year + 1900:04d}-{a.mon + 1:02d}-{a.mday:02d} "
              f"{a.hour:02d}:{a.min:02d}:{a.sec:02d} (RTC time)", flush=True)
        return 0


if __name__ == "__main__":
    FUSE(Rtc(), sys.argv[1], foreground=True, allow_other=True, nonempty=True)
