/* Stand-in for libqhsdk-crash.so, the native crash collector that NativeModule loads through
 * com.qh.sdk.report.crash.NativeLoader: on a fatal signal it writes a dump (signal, code, fault
 * address, backtrace) to the file the loader names, which NativeModule uploads on a later start.
 * A signal is first handed to the handler installed before (a VM handles its own null checks that
 * way); only a signal nobody takes, or the abort that follows an unhandled one, is dumped. */
#include <jni.h>
#include <execinfo.h>
#include <fcntl.h>
#include <signal.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

static const int fatal_signals[] = {SIGSEGV, SIGABRT, SIGBUS, SIGFPE, SIGILL};
#define SIGNAL_COUNT (sizeof(fatal_signals) / sizeof(fatal_signals[0]))
static struct sigaction previous[SIGNAL_COUNT];
static char dump_path[4096];

static void write_dump(int sig, siginfo_t *info) {
    int fd = open(dump_path, O_WRONLY | O_CREAT | O_TRUNC, 0600);
    if (fd < 0) return;
    char line[128];
    int n = snprintf(line, sizeof(line), "signal %d (%s) code %d addr %p\n", sig, strsignal(sig),
                     info ? info->si_code : 0, info ? info->si_addr : NULL);
    if (n > 0) write(fd, line, (size_t) n);
    void *frames[64];
    backtrace_symbols_fd(frames, backtrace(frames, 64), fd);
    close(fd);
}

static void on_signal(int sig, siginfo_t *info, void *context) {
    size_t i = 0;
    while (i < SIGNAL_COUNT && fatal_signals[i] != sig) i++;
    if (i == SIGNAL_COUNT) return;
    struct sigaction *old = &previous[i];
    if (old->sa_flags & SA_SIGINFO) {
        if (old->sa_sigaction) { old->sa_sigaction(sig, info, context); return; }
    } else if (old->sa_handler != SIG_DFL && old->sa_handler != SIG_IGN) {
        old->sa_handler(sig);
        return;
    }
    write_dump(sig, info);
    sigaction(sig, old, NULL);
    raise(sig);
}

JNIEXPORT void JNICALL Java_com_qh_sdk_report_crash_NativeLoader_nativeInit(JNIEnv *env, jclass clazz, jstring path) {
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    if (chars == NULL) return;
    strncpy(dump_path, chars, sizeof(dump_path) - 1);
    (*env)->ReleaseStringUTFChars(env, path, chars);
    for (size_t i = 0; i < SIGNAL_COUNT; i++) {
        struct sigaction current, action;
        if (sigaction(fatal_signals[i], NULL, &current) != 0) continue;
        if ((current.sa_flags & SA_SIGINFO) && current.sa_sigaction == on_signal) continue; /* already installed */
        previous[i] = current;
        memset(&action, 0, sizeof(action));
        action.sa_sigaction = on_signal;
        action.sa_mask = current.sa_mask;
        action.sa_flags = current.sa_flags | SA_SIGINFO | SA_ONSTACK;
        sigaction(fatal_signals[i], &action, NULL);
    }
}
