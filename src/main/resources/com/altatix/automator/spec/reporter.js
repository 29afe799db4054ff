// TestPilot's spec reporter: one JSON line per event on stdout, read by com.altatix.automator.spec.SpecRunner.
const ANSI = /\u001b\[[0-9;]*m/g;
const clean = text => (text || '').replace(ANSI, '');

class JsonLines {
  constructor() { this.steps = new Map(); this.count = 0; this.skipped = false; }
  printsToStdio() { return true; }
  out(event) { process.stdout.write('@@testpilot ' + JSON.stringify(event) + '\n'); }
  action(step) { return step.category === 'pw:api' || step.category === 'expect'; }
  failed(error, screenshot) {
    const line = error.location ? error.location.line : null;
    this.out({ type: 'failed', message: clean(error.message || error.value || 'The test failed.'), line,
      snippet: error.snippet ? clean(error.snippet) : null, screenshot: screenshot || null });
  }
  onBegin() { this.out({ type: 'began' }); }
  onStepBegin(test, result, step) {
    if (step.category === 'test.step' && !step.parent) {
      const index = this.count++;
      this.steps.set(step, index);
      this.out({ type: 'stepBegan', index, title: step.title });
    } else if (this.action(step)) this.out({ type: 'actionBegan', title: step.title });
  }
  onStepEnd(test, result, step) {
    if (this.steps.has(step)) {
      this.out({ type: 'stepEnded', index: this.steps.get(step), title: step.title, durationMs: Math.round(step.duration),
        error: step.error ? clean(step.error.message) : null });
    } else if (this.action(step)) this.out({ type: 'actionEnded' });
  }
  onTestEnd(test, result) {
    if (result.status === 'skipped') this.skipped = true;
    else if (result.status !== 'passed') {
      const shot = (result.attachments || []).find(a => a.name === 'screenshot' && a.path);
      this.failed(result.error || (result.errors || [])[0] || { message: 'The test ' + result.status + '.' }, shot && shot.path);
    }
    this.out({ type: 'testEnded' });
  }
  onError(error) { this.failed(error, null); }
  onEnd(result) {
    const status = result.status === 'passed' && this.skipped ? 'skipped' : result.status;
    this.out({ type: 'ended', status, durationMs: Math.round(result.duration) });
  }
}

module.exports = JsonLines;
