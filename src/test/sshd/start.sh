#!/usr/bin/env bash
# Installs OpenSSH's server when missing, makes the test account httpdtest and (re)starts sshd on
# 127.0.0.1:22 with the sshd_config beside this script. Needs root.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
if [ ! -x /usr/sbin/sshd ]; then
	apt-get update -q
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q openssh-server
	# the package may start its own server on port 22
	service ssh stop >/dev/null 2>&1 || true
fi
id httpdtest >/dev/null 2>&1 || useradd -m -s /bin/sh httpdtest
echo 'httpdtest:httpdtest-secret' | chpasswd
ssh-keygen -A >/dev/null
mkdir -p /run/sshd
if [ -f /run/sshd-httpdtest.pid ]; then
	kill "$(cat /run/sshd-httpdtest.pid)" 2>/dev/null || true
	sleep 1
fi
/usr/sbin/sshd -f "$here/sshd_config"
