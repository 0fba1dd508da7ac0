// Stand-in for AWS KMS on 127.0.0.1:4599: answers the AWS JSON protocol's TrentService.Decrypt by
// really decrypting the blob (AES-256-GCM, with a local test key held here for each key id). The
// service reaches it through the AWS SDK's endpoint setting AWS_ENDPOINT_URL_KMS.
// `node kms.js <plaintext>` encrypts the plaintext and prints the base64 blob for contract.privateKey.
const crypto = require('crypto');
const http = require('http');

// key id -> local test key; not a secret, it only guards the test account's publicly known key
const KEYS = { 'bestproject-local': crypto.createHash('sha256').update('bestproject-local test key').digest() };
const DEFAULT_KEY_ID = 'bestproject-local';

function encrypt(keyId, plaintext) {
  const iv = crypto.randomBytes(12);
  const cipher = crypto.createCipheriv('aes-256-gcm', KEYS[keyId], iv);
  const body = Buffer.concat([cipher.update(plaintext), cipher.final()]);
  return Buffer.concat([iv, cipher.getAuthTag(), body]);
}

function decrypt(keyId, blob) {
  const decipher = crypto.createDecipheriv('aes-256-gcm', KEYS[keyId], blob.subarray(0, 12));
  decipher.setAuthTag(blob.subarray(12, 28));
  return Buffer.concat([decipher.update(blob.subarray(28)), decipher.final()]);
}

function reply(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/x-amz-json-1.1' });
  res.end(JSON.stringify(body));
}

function handle(req, res, text) {
  if (req.headers['x-amz-target'] !== 'TrentService.Decrypt') {
    return reply(res, 400, { __type: 'UnsupportedOperationException', message: 'only Decrypt is served' });
  }
  const { CiphertextBlob: blob, KeyId: keyId = DEFAULT_KEY_ID } = JSON.parse(text || '{}');
  if (!KEYS[keyId]) {
    return reply(res, 400, { __type: 'NotFoundException', message: `key ${keyId} does not exist` });
  }
  let plaintext;
  try {
    plaintext = decrypt(keyId, Buffer.from(blob || '', 'base64'));
  } catch (e) {
    return reply(res, 400, { __type: 'InvalidCiphertextException', message: 'the ciphertext does not decrypt' });
  }
  reply(res, 200, { KeyId: keyId, Plaintext: plaintext.toString('base64'), EncryptionAlgorithm: 'SYMMETRIC_DEFAULT' });
}

if (process.argv[2] !== undefined) {
  console.log(encrypt(DEFAULT_KEY_ID, Buffer.from(process.argv[2], 'utf8')).toString('base64'));
} else {
  http.createServer((req, res) => {
    const chunks = [];
    req.on('data', (chunk) => chunks.push(chunk));
    req.on('end', () => handle(req, res, Buffer.concat(chunks).toString('utf8')));
  }).listen(4599, '127.0.0.1', () => console.log('KMS stand-in on 127.0.0.1:4599'));
}
