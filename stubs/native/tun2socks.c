/*
 * Stand-in for tun2socks (libtun2socks.so, the tun-to-SOCKS bridge the app starts as a process).
 * Started by V2rayService with its usual arguments in its working directory: it listens on
 * --sock-path, takes the tun descriptor the service sends there (SCM_RIGHTS), then moves bytes
 * between the tun and the SOCKS5 server of --socks-server-addr. It has no TCP/IP stack: each UDP
 * flow read from the tun (IPv4 packets) gets a SOCKS5 CONNECT to its destination, its payloads
 * are written there, and what comes back is written to the tun as UDP packets to the sender.
 * Other packets are dropped. It exits when the tun is closed.
 */
#include <arpa/inet.h>
#include <errno.h>
#include <netinet/in.h>
#include <poll.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <unistd.h>

#define MAXFLOWS 32

struct flow {
  int sock;
  uint8_t src[4], dst[4], sport[2], dport[2];
};
static struct flow flows[MAXFLOWS];
static int nflows;
static uint8_t pkt[65536];

static int read_full(int fd, uint8_t *b, size_t n) {
  for (size_t got = 0; got < n;) {
    ssize_t r = read(fd, b + got, n - got);
    if (r < 0 && errno == EINTR) continue;
    if (r <= 0) return -1;
    got += (size_t)r;
  }
  return 0;
}

static int write_full(int fd, const uint8_t *b, size_t n) {
  for (size_t done = 0; done < n;) {
    ssize_t r = write(fd, b + done, n - done);
    if (r < 0 && errno == EINTR) continue;
    if (r <= 0) return -1;
    done += (size_t)r;
  }
  return 0;
}

/* Listens on path and returns the descriptor that arrives with the first byte. */
static int recv_tun(const char *path) {
  struct sockaddr_un a = {0};
  a.sun_family = AF_UNIX;
  strncpy(a.sun_path, path, sizeof a.sun_path - 1);
  unlink(path);
  int srv = socket(AF_UNIX, SOCK_STREAM, 0);
  if (srv < 0 || bind(srv, (struct sockaddr *)&a, sizeof a) < 0 || listen(srv, 1) < 0) {
    perror("tun2socks: sock-path");
    return -1;
  }
  int c = accept(srv, NULL, NULL);
  close(srv);
  unlink(path);
  if (c < 0) return -1;
  char byte;
  struct iovec iov = {&byte, 1};
  char ctl[CMSG_SPACE(sizeof(int))];
  struct msghdr m = {0};
  m.msg_iov = &iov;
  m.msg_iovlen = 1;
  m.msg_control = ctl;
  m.msg_controllen = sizeof ctl;
  int fd = -1;
  if (recvmsg(c, &m, 0) > 0) {
    struct cmsghdr *h = CMSG_FIRSTHDR(&m);
    if (h && h->cmsg_level == SOL_SOCKET && h->cmsg_type == SCM_RIGHTS) memcpy(&fd, CMSG_DATA(h), sizeof fd);
  }
  close(c);
  return fd;
}

/* SOCKS5, no authentication, CONNECT to an IPv4 address. */
static int socks_connect(const struct sockaddr_in *server, const uint8_t dst[4], const uint8_t port[2]) {
  uint8_t b[262];
  int s = socket(AF_INET, SOCK_STREAM, 0);
  if (s < 0) return -1;
  uint8_t hello[3] = {5, 1, 0};
  uint8_t req[10] = {5, 1, 0, 1, dst[0], dst[1], dst[2], dst[3], port[0], port[1]};
  if (connect(s, (const struct sockaddr *)server, sizeof *server) < 0 || write_full(s, hello, 3) ||
      read_full(s, b, 2) || b[1] != 0 || write_full(s, req, 10) || read_full(s, b, 4) || b[1] != 0) {
    close(s);
    return -1;
  }
  size_t rest = b[3] == 1 ? 6 : b[3] == 4 ? 18 : 0;
  if (b[3] == 3 && read_full(s, b, 1) == 0) rest = (size_t)b[0] + 2;
  if (rest == 0 || read_full(s, b, rest)) {
    close(s);
    return -1;
  }
  return s;
}

static uint16_t checksum(const uint8_t *h, int n) {
  uint32_t sum = 0;
  for (int i = 0; i < n; i += 2) sum += (uint32_t)(h[i] << 8 | h[i + 1]);
  while (sum >> 16) sum = (sum & 0xffff) + (sum >> 16);
  return (uint16_t)~sum;
}

/* Writes n bytes that came back on flow f to the tun, as one UDP packet to the flow's sender. */
static int to_tun(int tun, struct flow *f, const uint8_t *data, int n) {
  uint8_t *h = pkt, *u = pkt + 20;
  int total = 28 + n;
  memset(pkt, 0, 28);
  h[0] = 0x45;
  h[2] = (uint8_t)(total >> 8);
  h[3] = (uint8_t)total;
  h[6] = 0x40;
  h[8] = 64;
  h[9] = 17;
  memcpy(h + 12, f->dst, 4);
  memcpy(h + 16, f->src, 4);
  uint16_t c = checksum(h, 20);
  h[10] = (uint8_t)(c >> 8);
  h[11] = (uint8_t)c;
  memcpy(u, f->dport, 2);
  memcpy(u + 2, f->sport, 2);
  u[4] = (uint8_t)((8 + n) >> 8);
  u[5] = (uint8_t)(8 + n);
  memmove(pkt + 28, data, (size_t)n);
  return write_full(tun, pkt, (size_t)total);
}

/* Reads one IPv4 packet from the tun and hands a UDP payload to its flow. */
static int from_tun(int tun, const struct sockaddr_in *server) {
  if (read_full(tun, pkt, 20)) return -1;
  int total = pkt[2] << 8 | pkt[3], ihl = (pkt[0] & 15) * 4;
  if ((pkt[0] >> 4) != 4 || total < 20 || ihl < 20 || read_full(tun, pkt + 20, (size_t)(total - 20))) return -1;
  if (pkt[9] != 17 || total < ihl + 8) return 0;
  uint8_t *u = pkt + ihl;
  struct flow *f = NULL;
  for (int i = 0; i < nflows && !f; i++)
    if (!memcmp(flows[i].src, pkt + 12, 4) && !memcmp(flows[i].dst, pkt + 16, 4) &&
        !memcmp(flows[i].sport, u, 2) && !memcmp(flows[i].dport, u + 2, 2))
      f = &flows[i];
  if (!f && nflows < MAXFLOWS) {
    int s = socks_connect(server, pkt + 16, u + 2);
    if (s < 0) return 0;
    f = &flows[nflows++];
    f->sock = s;
    memcpy(f->src, pkt + 12, 4);
    memcpy(f->dst, pkt + 16, 4);
    memcpy(f->sport, u, 2);
    memcpy(f->dport, u + 2, 2);
  }
  if (f) write_full(f->sock, u + 8, (size_t)(total - ihl - 8));
  return 0;
}

int main(int argc, char **argv) {
  const char *sock_path = "sock_path", *socks = "127.0.0.1:1080";
  int mtu = 1500;
  for (int i = 1; i + 1 < argc; i++) {
    if (!strcmp(argv[i], "--sock-path")) sock_path = argv[++i];
    else if (!strcmp(argv[i], "--socks-server-addr")) socks = argv[++i];
    else if (!strcmp(argv[i], "--tunmtu")) mtu = atoi(argv[++i]);
  }
  if (mtu < 64 || mtu > 65535) mtu = 1500;
  struct sockaddr_in server = {0};
  char host[64];
  const char *colon = strrchr(socks, ':');
  if (!colon || colon - socks >= (long)sizeof host) return 2;
  memcpy(host, socks, (size_t)(colon - socks));
  host[colon - socks] = 0;
  server.sin_family = AF_INET;
  server.sin_port = htons((uint16_t)atoi(colon + 1));
  if (inet_pton(AF_INET, host, &server.sin_addr) != 1) return 2;

  int tun = recv_tun(sock_path);
  if (tun < 0) return 1;
  fprintf(stderr, "tun2socks: tun received\n");
  static uint8_t buf[65536];
  for (;;) {
    struct pollfd p[MAXFLOWS + 1];
    int n = nflows;
    p[0].fd = tun;
    p[0].events = POLLIN;
    for (int i = 0; i < n; i++) {
      p[i + 1].fd = flows[i].sock;
      p[i + 1].events = POLLIN;
    }
    if (poll(p, (nfds_t)(n + 1), -1) < 0) {
      if (errno == EINTR) continue;
      return 1;
    }
    for (int i = n - 1; i >= 0; i--) {
      if (!p[i + 1].revents) continue;
      ssize_t r = read(flows[i].sock, buf, (size_t)(mtu - 28));
      if (r > 0 && to_tun(tun, &flows[i], buf, (int)r) == 0) continue;
      if (r > 0) return 0;
      close(flows[i].sock);
      flows[i] = flows[--nflows];
    }
    if (p[0].revents && from_tun(tun, &server)) return 0;
  }
}
