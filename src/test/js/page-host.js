// Plays the hidden WebView's JavaScript engine for tests (README, "Stand-ins"). Commands, one a
// line on stdin: "load" runs the page's scripts in a new context with a browser's globals only;
// "js <code>" runs a javascript: URL's code in it; "recover <sig> <data>" and
// "recover-tx <sig> <chainId> <packed_trx>" print the public key a signature recovers to. What the
// page posts to client.notifyWeb3Result is printed as "result <text>".
const fs = require('fs');
const path = require('path');
const readline = require('readline');
const vm = require('vm');
const { Signature, digestFromSerializedData } = require('eosjs/dist/eosjs-jssig');
const { hexToUint8Array } = require('eosjs/dist/eosjs-serialize');

const page = process.argv[2];
let context;

function load() {
  context = {
    console, TextEncoder, TextDecoder, crypto: globalThis.crypto, setTimeout, clearTimeout,
    client: { notifyWeb3Result: (text) => console.log('result ' + text) },
  };
  context.window = context;
  context.self = context;
  vm.createContext(context);
  const html = fs.readFileSync(page, 'utf8');
  for (const [, src] of html.matchAll(/<script src="([^"]+)"><\/script>/g)) {
    vm.runInContext(fs.readFileSync(path.join(path.dirname(page), src), 'utf8'), context);
  }
}

readline.createInterface({ input: process.stdin }).on('line', (line) => {
  const [command, ...args] = line.split(' ');
  if (command === 'load') {
    load();
  } else if (command === 'js') {
    try {
      vm.runInContext(args.join(' '), context);
    } catch (e) {
      console.error('uncaught in page: ' + e); // as a browser reports it; nothing is posted
    }
  } else if (command === 'recover') {
    console.log('recovered ' + Signature.fromString(args[0]).recover(args.slice(1).join(' ')).toLegacyString());
  } else if (command === 'recover-tx') {
    const digest = digestFromSerializedData(args[1], hexToUint8Array(args[2]));
    console.log('recovered ' + Signature.fromString(args[0]).recover(digest, false).toLegacyString());
  }
});
