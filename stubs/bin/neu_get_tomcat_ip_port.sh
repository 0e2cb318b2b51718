#!/bin/bash
# Stand-in for the product's Tomcat lookup: prints "<name> <ip> <port>" of this service.
# Argument: the work directory (unused here). The port comes from TOMCAT_PORT (default 8080).
echo "$(hostname) 127.0.0.1 ${TOMCAT_PORT:-8080}"
