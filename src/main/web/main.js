// The SDK's signing page. JSBrige calls each function below with JSON text that carries a callid;
// each answers once through client.notifyWeb3Result(JSON.stringify({ret, callid, extra})): ret 0
// with the result in extra, or ret -1 with extra.error.
window.Buffer = require('buffer').Buffer;
const { PrivateKey, digestFromSerializedData } = require('eosjs/dist/eosjs-jssig');
const { generateKeyPair } = require('eosjs/dist/eosjs-key-conversions');
const { KeyType } = require('eosjs/dist/eosjs-numeric');
const Serialize = require('eosjs/dist/eosjs-serialize');

/** How long a signed transaction may wait for a block, in seconds. */
const EXPIRE_SECONDS = 60;
const TRANSACTION_TYPES = Serialize.getTypesFromAbi(Serialize.createTransactionTypes());
const config = {};

/** Builds an ABI from "field:type" lists, one struct per action plus the given structs. */
function abiOf(actions, structs = {}) {
  const all = { ...structs, ...actions };
  return {
    version: 'eosio::abi/1.1',
    structs: Object.keys(all).map((name) => ({
      name,
      base: '',
      fields: all[name].split(' ').map((field) => {
        const [fieldName, type] = field.split(':');
        return { name: fieldName, type };
      }),
    })),
    actions: Object.keys(actions).map((name) => ({ name, type: name, ricardian_contract: '' })),
  };
}

/** The system actions that TransactionHelper fetches no ABI for. */
const SYSTEM_ABIS = {
  'eosio.token': abiOf({ transfer: 'from:name to:name quantity:asset memo:string' }),
  eosio: abiOf({
    voteproducer: 'voter:name proxy:name producers:name[]',
    newaccount: 'creator:name name:name owner:authority active:authority',
    buyrambytes: 'payer:name receiver:name bytes:uint32',
    delegatebw: 'from:name receiver:name stake_net_quantity:asset stake_cpu_quantity:asset transfer:bool',
    undelegatebw: 'from:name receiver:name unstake_net_quantity:asset unstake_cpu_quantity:asset',
    refund: 'owner:name',
    regproxy: 'proxy:name isproxy:bool',
    updateauth: 'account:name permission:name parent:name auth:authority',
    sellram: 'account:name bytes:int64',
    buyram: 'payer:name receiver:name quant:asset',
  }, {
    permission_level: 'actor:name permission:name',
    key_weight: 'key:public_key weight:uint16',
    permission_level_weight: 'permission:permission_level weight:uint16',
    wait_weight: 'wait_sec:uint32 weight:uint16',
    authority: 'threshold:uint32 keys:key_weight[] accounts:permission_level_weight[] waits:wait_weight[]',
  }),
};

function contractOf(abi) {
  const types = Serialize.getTypesFromAbi(Serialize.createInitialTypes(), abi);
  const actions = new Map(abi.actions.map(({ name, type }) => [name, Serialize.getType(types, type)]));
  return { types, actions };
}

function notify(ret, callid, extra) {
  client.notifyWeb3Result(JSON.stringify({ ret, callid, extra }));
}

/** Makes fn callable as window[name]; what it returns, or the promise it gives, is the answer. */
function expose(name, fn) {
  window[name] = function (text) {
    const param = JSON.parse(text);
    Promise.resolve(param).then(fn).then(
      (extra) => notify(0, param.callid, extra),
      (e) => notify(-1, param.callid, { error: String((e && e.message) || e) }));
  };
}

expose('updateEosBaseConfig', (param) => {
  config.blockChainId = param.blockChainId;
  config.httpServer = param.httpServer;
  config.chainId = param.chainId;
  return {};
});

/** headBlockTime is the node's UTC time without a zone; so is the answer. */
expose('getExpiration', (param) => {
  const expiration = new Date(Date.parse(param.headBlockTime + 'Z') + EXPIRE_SECONDS * 1000);
  return { expiration: expiration.toISOString().split('.')[0] };
});

expose('generateEosBaseKey', () => {
  const { publicKey, privateKey } = generateKeyPair(KeyType.k1, { secureEnv: true });
  return { publicKey: publicKey.toLegacyString(), privateKey: privateKey.toLegacyString() };
});

/** Signs the SHA-256 of data, or data itself when isHash says it is a hex digest already. */
expose('arbitrarySignature', (param) => {
  const data = param.isHash ? Buffer.from(param.data, 'hex') : param.data;
  return { signature: PrivateKey.fromString(param.privateKey).sign(data, !param.isHash).toString() };
});

/**
 * Serializes trdata's actions with the ABIs given (the system actions' own ABIs where none is),
 * packs the transaction and signs it for the chain id of the last updateEosBaseConfig.
 */
expose('eosBaseSign', (param) => {
  const contracts = {};
  (param.abis || []).forEach((entry) => {
    contracts[entry.account || entry.account_name] = contractOf(entry.abi);
  });
  const actions = param.trdata.actions.map((action) => {
    if (typeof action.data === 'string') {
      return action;
    }
    const contract = contracts[action.account] || (SYSTEM_ABIS[action.account] && contractOf(SYSTEM_ABIS[action.account]));
    if (!contract) {
      throw new Error('no abi for ' + action.account);
    }
    return { ...action, data: Serialize.serializeActionData(contract, action.account, action.name, action.data) };
  });
  const buffer = new Serialize.SerialBuffer();
  TRANSACTION_TYPES.get('transaction').serialize(buffer, { ...param.trdata, actions });
  const packed = buffer.asUint8Array();
  const digest = digestFromSerializedData(config.chainId, packed);
  const signature = PrivateKey.fromString(param.privateKey).sign(digest, false).toString();
  return {
    signedTransaction: {
      signatures: [signature],
      compression: 0,
      packed_context_free_data: '',
      packed_trx: Serialize.arrayToHex(packed),
    },
  };
});
