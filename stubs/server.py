#!/usr/bin/env python3
"""Stand-in for YouTube's feed server and the audio host, which can't be had here: a small local
server that serves the files in stubs/files (feed.xml, a channel feed in YouTube's Atom format,
and audio/*.wav) on 127.0.0.1:8089, the address the app's settings name."""
import functools
import http.server
import os
import sys

port = int(sys.argv[1]) if len(sys.argv) > 1 else 8089
files = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'files')
handler = functools.partial(http.server.SimpleHTTPRequestHandler, directory=files)
handler.func.extensions_map['.xml'] = 'application/atom+xml'
http.server.ThreadingHTTPServer(('127.0.0.1', port), handler).serve_forever()
