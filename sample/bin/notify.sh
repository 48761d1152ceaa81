#!/bin/sh
# Sample executable for the auto attendant: notes who pressed which key.
echo "$(date '+%F %T') $*" >> data/executable.log
