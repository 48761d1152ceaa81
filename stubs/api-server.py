#!/usr/bin/env python3
"""Stand-in for the platform's API server (not the real platform): listens on the apiPort,
prints the log lines the service sends, answers callTts by having espeak-ng write the WAV at
the given path, and acknowledges finishMeetingRecording.

Wire format (plain lines, one TCP connection each): "log <LEVEL> <category> <text>" lines, or
one tab-separated request "callTts<TAB>path<TAB>text" / "finishMeetingRecording<TAB>id<TAB>mp3
<TAB>data" answered by "OK" or "ERROR <reason>".

Usage: python3 stubs/api-server.py <port>
"""
import socketserver
import subprocess
import sys


class Handler(socketserver.StreamRequestHandler):
    def handle(self):
        for raw in self.rfile:
            line = raw.decode("utf-8", "replace").rstrip("\r\n")
            fields = line.split("\t")
            if fields[0] == "callTts" and len(fields) == 3:
                self.reply(self.tts(fields[1], fields[2]))
            elif fields[0] == "finishMeetingRecording" and len(fields) >= 3:
                print(f"finishMeetingRecording conference={fields[1]} mp3={fields[2]} "
                      f"data={fields[3] if len(fields) > 3 else ''}", flush=True)
                self.reply("OK")
            else:
                print(line, flush=True)

    def tts(self, path, text):
        print(f"callTts path={path} text={text}", flush=True)
        result = subprocess.run(["espeak-ng", "-w", path, text], capture_output=True, text=True)
        return "OK" if result.returncode == 0 else "ERROR " + result.stderr.strip().replace("\n", " ")

    def reply(self, answer):
        self.wfile.write((answer + "\n").encode())
        self.wfile.flush()


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


if __name__ == "__main__":
    with Server(("127.0.0.1", int(sys.argv[1])), Handler) as server:
        print(f"API stand-in listening on port {sys.argv[1]}", flush=True)
        server.serve_forever()
