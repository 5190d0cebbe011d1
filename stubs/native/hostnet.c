/*
 * Stand-in for the part of Android's libandroid_runtime that sends file descriptors over a
 * LocalSocket (SCM_RIGHTS): the JNI half of standin.host.LocalSocketShadow.
 */
#include <jni.h>
#include <string.h>
#include <sys/socket.h>

JNIEXPORT jint JNICALL Java_standin_host_LocalSocketShadow_sendFds(
    JNIEnv *env, jclass cls, jint sock, jbyteArray data, jintArray fds) {
  jsize n = (*env)->GetArrayLength(env, data), nf = (*env)->GetArrayLength(env, fds);
  char buf[65536];
  int fdv[16];
  if (n > 65536) n = 65536;
  if (nf > 16) nf = 16;
  (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)buf);
  (*env)->GetIntArrayRegion(env, fds, 0, nf, fdv);
  struct iovec iov = {buf, (size_t)n};
  char ctl[CMSG_SPACE(sizeof(int) * 16)];
  memset(ctl, 0, sizeof ctl);
  struct msghdr m = {0};
  m.msg_iov = &iov;
  m.msg_iovlen = 1;
  m.msg_control = ctl;
  m.msg_controllen = CMSG_SPACE(sizeof(int) * nf);
  struct cmsghdr *c = CMSG_FIRSTHDR(&m);
  c->cmsg_level = SOL_SOCKET;
  c->cmsg_type = SCM_RIGHTS;
  c->cmsg_len = CMSG_LEN(sizeof(int) * nf);
  memcpy(CMSG_DATA(c), fdv, sizeof(int) * nf);
  return (jint)sendmsg(sock, &m, 0);
}
