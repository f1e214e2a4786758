#!/bin/sh
# The figures of the folder $1 for the statistics plug-in, as properties: the bytes used under it,
# then the mount point of its file system and the bytes and inodes that file system uses and has
# free.
echo "FS_PATH_USED_SIZE=$(du -sb "$1" 2>/dev/null | cut -f1)"
df -B1 --output=used,avail,iused,iavail,target "$1" | tail -n 1 | {
  read -r used avail iused iavail target
  echo "FS_MOUNT_POINT=$target"
  echo "FS_USED_SIZE=$used"
  echo "FS_AVAIL_SIZE=$avail"
  echo "FS_USED_INODES=$iused"
  echo "FS_AVAIL_INODES=$iavail"
}
